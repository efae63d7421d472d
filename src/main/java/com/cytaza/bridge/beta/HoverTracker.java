/*
 * Routes hover events from a stylus or mouse to the game: movement updates the game's cursor,
 * hover exit passes -1, -1, and a secondary-button press toggles delete mode once per press.
 * HoverTracker captures the tool type and button state of one event, and attachHover builds one
 * for each hover event to read them.
 */
package com.cytaza.bridge.beta;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.cytaza.bridge.b.Settings;
import com.cytaza.bridge.curve.BridgeGame;

public class HoverTracker {
    private int toolType;
    private int buttonState;

    /**
     * Reads the last pointer; below API 14 both fields stay 0, so every check below returns false.
     */
    HoverTracker(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            toolType         = event.getToolType(event.getPointerCount()-1);
            buttonState      = event.getButtonState();
        }
    }

    public static void attachHover(final View v, final BridgeGame game, final AppPromoDialogs.Callback callback) {
        v.setOnHoverListener(new View.OnHoverListener() {
            // Kept in the listener across events, so the toggle fires when the button goes down
            // rather than on every event while it is held.
            boolean wasDown = false;
            @Override
            public boolean onHover(View view, MotionEvent e) {
                if(game!=null && game.inputReady) {
                    if(Settings.spenHelp) {
                        Settings.spenHelp = false;
                    }
                    if(e.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        game.updateCursor(-1, -1);
                    }
                    else {
                        game.updateCursor(e.getX(), e.getY());
                    }

                    HoverTracker s = new HoverTracker(e);
                    if (s.isSecondaryPressed() && !wasDown) {
                        game.toggleDeleteMode();
                    }
                    wasDown = s.isSecondaryPressed();

                    return v.onHoverEvent(e);
                }
                else {
                    return v.onHoverEvent(e);
                }
            }
        });
    }

    public boolean isSecondaryPressed(){
        // Equality, not a bit test, so a secondary press held together with another button does
        // not count.
        return buttonState ==MotionEvent.BUTTON_SECONDARY;
    }

    public boolean isFinger(){
        return toolType == MotionEvent.TOOL_TYPE_FINGER;
    }

    public boolean isStylus(){
        return toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean isEraser(){
        return toolType == MotionEvent.TOOL_TYPE_ERASER;
    }
}
