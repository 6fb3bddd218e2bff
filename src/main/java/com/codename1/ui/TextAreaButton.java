package com.codename1.ui;

/**
 * Read-only TextArea that acts as a button: a press shows its pressed style, and a release over
 * it, or the fire key, sends an action event to its action listeners. It sits in Codename One's
 * package because the pressed style (isPressedStyle) and fireActionEvent of TextArea are
 * package-private.
 */
public class TextAreaButton extends TextArea {
    private boolean pressed = false;

    public TextAreaButton() {
        super();
        setEditable(false);
        setFocusable(true);
    }

    public void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        setPressed(true);
        Form form = getComponentForm();
        if (form != null) {
            form.addComponentAwaitingRelease(this);
        }
    }

    public void pointerReleased(int x, int y) {
        Form form = getComponentForm();
        if (form != null) {
            form.removeComponentAwaitingRelease(this);
        }
        // A press that turned into a drag has already been released by dragInitiated.
        boolean wasPressed = pressed;
        setPressed(false);
        super.pointerReleased(x, y);
        if (wasPressed) {
            fireActionEvent();
        }
    }

    protected void dragInitiated() {
        super.dragInitiated();
        setPressed(false);
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE) {
            setPressed(true);
        }
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE && pressed) {
            setPressed(false);
            fireActionEvent();
        }
    }

    boolean isPressedStyle() {
        return pressed;
    }

    private void setPressed(boolean value) {
        if (pressed != value) {
            pressed = value;
            repaint();
        }
    }
}
