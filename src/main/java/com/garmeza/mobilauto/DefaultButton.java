/*
 * Builds a button-like container: a Button-styled BorderLayout holding an optional icon button on
 * the west and a read-only single-line text area in the center. The icon button is the lead
 * component, so the whole container acts through it. Its clicks are relayed to at most one outside
 * listener, with this container as the event source. Every icon setter ends by showing or hiding
 * the west column, depending on whether the icon button has an image or text, and static helpers
 * strip backgrounds so only the outer Button style is drawn.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.Style;

public class DefaultButton extends Container implements ActionListener {
    /**
     * Private client-property key behind getValue and setValue.
     */
    private static final String PROPERTY_VALUE = "_value_";
    private Container containerWest = null;
    private Button iconWest = null;
    private Container containerCenter = null;
    private TextArea textArea = null;
    /**
     * The single outside listener; this object registers itself on iconWest only while this field
     * is non-null.
     */
    private ActionListener parentActionListener = null;

    public DefaultButton(String text) {
        this(text, '\0');
    }

    public DefaultButton(String text, char materialIcon) {
        super();

        setUIID("Button");

        //update the layout
        setLayout(new BorderLayout());

        containerCenter = new Container(new BorderLayout());
        DefaultButton.removeBackground(containerCenter);
        textArea = new TextArea(text);
        textArea.setSingleLineTextArea(true);
        DefaultButton.prepareTextArea(textArea);
        containerWest = new Container(new BorderLayout());
        // Hidden until an icon image or icon text is set; the setIcon call below decides.
        containerWest.setVisible(false);
        DefaultButton.removeBackground(containerWest);
        iconWest = new Button();
        iconWest.setUIID("DefaultButtonIcon");
        DefaultButton.removeBackground(iconWest);
        setIcon(materialIcon);

        FormImplementation.checkComponent(true, containerWest, iconWest, BorderLayout.CENTER);
        addComponent(BorderLayout.WEST, containerWest);
        containerCenter.addComponent(BorderLayout.CENTER, textArea);
        addComponent(BorderLayout.CENTER, containerCenter);

        // Makes iconWest the lead component, so presses on the container go to it and reach
        // actionPerformed.
        setLeadComponent(iconWest);
    }
    
    /**
     * Clears all four state styles, so the component stays transparent when selected, pressed or
     * disabled.
     */
    public static void removeBackground(Component component) {
        removeBackground(component.getUnselectedStyle());
        removeBackground(component.getSelectedStyle());
        removeBackground(component.getPressedStyle());
        removeBackground(component.getDisabledStyle());
    }
    
    private static void removeBackground(Style style) {
        style.setBackgroundType(Style.BACKGROUND_NONE);
        style.setBgImage(null);
        style.setBorder(null);
        // A value of 0x00 makes the background fully transparent.
        style.setBgTransparency(0x00);
    }

    /**
     * Fires again with this container as the source, so listeners see the DefaultButton rather
     * than the inner icon button.
     */
    public void actionPerformed(ActionEvent ev) {
        if (parentActionListener != null) {
            parentActionListener.actionPerformed(new ActionEvent(this));
        }
    }

    /**
     * Replaces any held listener rather than adding a second one. This object registers on
     * iconWest only when going from no listener to one, and unregisters when null is passed, so it
     * is never registered twice.
     */
    public void addActionListener(ActionListener listener) {
        //determine if our listener list is empty
        if (parentActionListener == null && listener != null) {
            iconWest.addActionListener(this);
        } else if (parentActionListener != null && listener == null) {
            iconWest.removeActionListener(this);
        }
        parentActionListener = listener;
    }

    /**
     * Nothing happens unless listener is the one currently held.
     */
    public void removeActionListener(ActionListener listener) {
        //can only remove 1 listener
        if (parentActionListener != null && parentActionListener == listener) {
            iconWest.removeActionListener(this);
            parentActionListener = null;
        }
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        // Null or empty text becomes an empty string.
        textArea.setText(Utilities.isStringEmpty(text, false) ? "" : text);
    }

    public Button getIconWest() {
        return iconWest;
    }

    public TextArea getTextArea() {
        return textArea;
    }

    public Container getContainerCenter() {
        return containerCenter;
    }

    /**
     * Shows the west column with the DefaultButtonWest style when the icon button has an image or
     * non-empty text; otherwise it hides the column and resets its UIID to Container. The
     * visibility checks skip the UIID change when nothing switches.
     */
    private void updateContainerWestVisibility() {
        if (iconWest.getIcon() != null || !Utilities.isStringEmpty(iconWest.getText(), false)) {
            if (!containerWest.isVisible()) {
                containerWest.setUIID("DefaultButtonWest");
                containerWest.setVisible(true);
            }
        }
        else {
            if (containerWest.isVisible()) {
                containerWest.setUIID("Container");
                containerWest.setVisible(false);
            }
        }
    }

    public void setIcon(String text) {
        iconWest.setText(Utilities.isStringEmpty(text, false) ? "" : text);
        updateContainerWestVisibility();
    }

    /**
     * '\0' clears only the image. Icon text set earlier stays and keeps the column visible.
     */
    public void setIcon(char materialIcon) {
        if (materialIcon == '\0')
            setIcon((Image)null);
        else {
            FontImage.setMaterialIcon(iconWest, materialIcon);
            updateContainerWestVisibility();
        }
    }

    /**
     * Uses the same image for every button state, so pressing or disabling does not change it;
     * null clears all of them.
     */
    public void setIcon(Image icon) {
        iconWest.setIcon(icon);
        iconWest.setRolloverIcon(icon);
        iconWest.setPressedIcon(icon);
        iconWest.setDisabledIcon(icon);
        iconWest.setRolloverPressedIcon(icon);

        updateContainerWestVisibility();
    }

    /**
     * Makes the area read-only, label-like and not focusable, so focus and input stay with the
     * lead icon button.
     */
    public static void prepareTextArea(TextArea textArea) {
        textArea.setEditable(false);
        textArea.setActAsLabel(true);
        textArea.setFocusable(false);
        textArea.setUIID("Container");
        removeBackground(textArea);
    }

    public Object getValue() {
        return getClientProperty(PROPERTY_VALUE);
    }

    public void setValue(Object value) {
        putClientProperty(PROPERTY_VALUE, value);
    }

    public void setTextSingleLine(boolean value) {
        textArea.setSingleLineTextArea(value);
    }
}
