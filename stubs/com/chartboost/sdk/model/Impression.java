// Stand-in for the rest of the Chartboost SDK (not rebuilt here): only the members the game and its View classes call, no network, no fill.
package com.chartboost.sdk.model;

public class Impression {
	public enum ImpressionState { CBImpressionStateLoading, CBImpressionStateWaitingForDisplay, CBImpressionStateDisplayed }

	public ImpressionState state = ImpressionState.CBImpressionStateLoading;
}
