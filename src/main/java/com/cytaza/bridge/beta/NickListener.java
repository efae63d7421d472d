/*
 * Text-input callback that stores the entered nickname in ScoreStore, or null on cancel, and marks
 * input done.
 */
package com.cytaza.bridge.beta;

import com.badlogic.gdx.Input;

final class NickListener implements Input.TextInputListener
{
	public final void canceled()
	{
		ScoreStore.pendingNick = null;
		ScoreStore.nickInputDone = true;
	}

	public final void input(String val)
	{					
		ScoreStore.pendingNick = new String(val);
		ScoreStore.nickInputDone = true;
	}
}
