/*
 * A single settings screen, built once in its constructor, holds two radio groups (face, size) and
 * three style check boxes. Each choice reports its clicks to the form itself, so any click reads
 * all the controls together and passes the combined face, size and style to
 * InterfaceUtilities.setDefaultFont. Before each display, show calls refreshContents so the marks
 * match the current default font. The POSITIVE soft button runs the same apply path, with the
 * focused component as the event source.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Button;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Chooses the face, size and style of the default system font. Each change is applied at once
 * through InterfaceUtilities.setDefaultFont; Preferences keeps the default font.
 */
public class FontForm extends FormImplementation implements ActionListener {

    /**
     * Set only by getInstance, so the same controls are reused on every show.
     */
    protected static FontForm instance = null;

    protected RadioButton radioFaceSystem = null;
    protected RadioButton radioFaceProportional = null;
    protected RadioButton radioFaceMonospace = null;

    protected RadioButton radioSizeSmall = null;
    protected RadioButton radioSizeMedium = null;
    protected RadioButton radioSizeLarge = null;

    protected CheckBox checkBoxStyleBold = null;
    protected CheckBox checkBoxStyleItalic = null;
    protected CheckBox checkBoxStyleUnderlined = null;

    /** Builds the three groups of choices once */
    public FontForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("FONT_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        // Soft buttons are changed between these two calls; without a button bar,
        // removeAllSoftButtons leaves the form with none.
        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        addLabel("FONT_FORM_FACE");
        // Face and size get separate groups, so one face and one size can be marked at a time.
        ButtonGroup groupFace = new ButtonGroup();
        radioFaceSystem = addRadioButton(groupFace, "FONT_FORM_FACE_SYSTEM");
        radioFaceProportional = addRadioButton(groupFace, "FONT_FORM_FACE_PROPORTIONAL");
        radioFaceMonospace = addRadioButton(groupFace, "FONT_FORM_FACE_MONOSPACE");

        addLabel("FONT_FORM_SIZE");
        ButtonGroup groupSize = new ButtonGroup();
        radioSizeSmall = addRadioButton(groupSize, "FONT_FORM_SIZE_SMALL");
        radioSizeMedium = addRadioButton(groupSize, "FONT_FORM_SIZE_MEDIUM");
        radioSizeLarge = addRadioButton(groupSize, "FONT_FORM_SIZE_LARGE");

        addLabel("FONT_FORM_STYLE");
        checkBoxStyleBold = addCheckBox("FONT_FORM_STYLE_BOLD");
        checkBoxStyleItalic = addCheckBox("FONT_FORM_STYLE_ITALIC");
        checkBoxStyleUnderlined = addCheckBox("FONT_FORM_STYLE_UNDERLINED");
    }

    /** Adds a group heading with the localized text of the key */
    private void addLabel(String key) {
        Label label = new Label(Application.getInstance().localization_getValue(key));
        label.setUIID("SpinnerRenderer");
        // Headings take no focus, so focus moves only among the choices.
        label.setFocusable(false);
        addComponent(label);
    }

    /** Adds a choice of the group with the localized text of the key */
    private RadioButton addRadioButton(ButtonGroup group, String key) {
        RadioButton button = new RadioButton(Application.getInstance().localization_getValue(key));
        group.add(button);
        // The form itself listens, so each click applies the font at once.
        button.addActionListener(this);
        addComponent(button);
        return button;
    }

    /** Adds a style switch with the localized text of the key */
    private CheckBox addCheckBox(String key) {
        CheckBox checkBox = new CheckBox(Application.getInstance().localization_getValue(key));
        checkBox.addActionListener(this);
        addComponent(checkBox);
        return checkBox;
    }

    /** Returns the single instance, created on first call */
    public static FontForm getInstance() {
        if (instance == null)
            instance = new FontForm();
        return instance;
    }

    /** Marks the choices of the current default font; a non-native one counts as all defaults */
    private void refreshContents() {
        // These defaults stand when the default font is not native, so the form then shows system,
        // medium and plain.
        int face = Font.FACE_SYSTEM;
        int size = Font.SIZE_MEDIUM;
        int style = Font.STYLE_PLAIN;
        Font font = InterfaceUtilities.getDefaultFont();
        if (InterfaceUtilities.isNativeFont(font)) {
            face = font.getFace();
            size = font.getSize();
            style = font.getStyle();
        }
        // Any face other than proportional or monospace marks the system choice, so exactly one
        // face radio ends up marked; size does the same with medium.
        radioFaceSystem.setSelected(face != Font.FACE_PROPORTIONAL && face != Font.FACE_MONOSPACE);
        radioFaceProportional.setSelected(face == Font.FACE_PROPORTIONAL);
        radioFaceMonospace.setSelected(face == Font.FACE_MONOSPACE);
        radioSizeSmall.setSelected(size == Font.SIZE_SMALL);
        radioSizeMedium.setSelected(size != Font.SIZE_SMALL && size != Font.SIZE_LARGE);
        radioSizeLarge.setSelected(size == Font.SIZE_LARGE);
        // Style is a bit set: a bold italic font marks the first two boxes and leaves underlined
        // clear.
        checkBoxStyleBold.setSelected((style & Font.STYLE_BOLD) != 0);
        checkBoxStyleItalic.setSelected((style & Font.STYLE_ITALIC) != 0);
        checkBoxStyleUnderlined.setSelected((style & Font.STYLE_UNDERLINED) != 0);
        setFocused(radioFaceSystem);
    }

    /** Applies the marked face, size and style as the default font */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        // RadioButton and CheckBox are both Buttons. A focused heading or no focus at all, as can
        // come from the POSITIVE soft button, changes nothing.
        if (source == null || !(source instanceof Button))
            return;

        // If no face radio is marked, the face falls to system; size falls to medium the same way.
        int face = radioFaceProportional.isSelected() ? Font.FACE_PROPORTIONAL :
                (radioFaceMonospace.isSelected() ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM);
        int size = radioSizeSmall.isSelected() ? Font.SIZE_SMALL :
                (radioSizeLarge.isSelected() ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        // Marked styles are ORed together. Bold plus underlined gives STYLE_BOLD |
        // STYLE_UNDERLINED, and no marks give 0, which is plain.
        int style = (checkBoxStyleBold.isSelected() ? Font.STYLE_BOLD : 0) |
                (checkBoxStyleItalic.isSelected() ? Font.STYLE_ITALIC : 0) |
                (checkBoxStyleUnderlined.isSelected() ? Font.STYLE_UNDERLINED : 0);
        // Arguments go in the order face, style, size, not the order the controls are read.
        InterfaceUtilities.setDefaultFont(face, style, size);
    }

    /** NEGATIVE goes back, POSITIVE applies the marked choices */
    @Override
    protected void softButtonClicked(int index) {
        super.softButtonClicked(index);
        switch (index) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                // Every click has already applied the choices, so this applies the same font again
                // from the focused choice.
                actionPerformed(new ActionEvent(getFocused()));
                break;
        }
    }

    /** Marks the current font before showing */
    @Override
    public void show() {
        // The marks are refreshed before display so they show the current default font, not stale
        // marks from the last visit.
        refreshContents();
        super.show();
    }
}
