/*
 * A singleton form that lists the available themes as buttons and saves the chosen one to
 * preferences. Each time the form is shown, the list is rebuilt from the theme vector, and the
 * first button gets focus. The dark and light themes get a drawn circle icon. A tap on a theme
 * button, or OK (which acts on the focused button), stores that theme's name unless it is already
 * the current one. Either way the form then closes through the negative soft-button path.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Font;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;

import java.util.Enumeration;
import java.util.Vector;

public class ThemeForm extends FormImplementation implements ActionListener {

    /**
     * Created on first use by getInstance and reused after that; the button list is rebuilt by
     * show instead of by creating a new form.
     */
    protected static ThemeForm instance;

    public ThemeForm() {
        setTitle(Application.getInstance().localization_getValue("THEME_FORM_TITLE"));

        /*
         * Set main layout
         */
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        // OK and BACK are added only when a button bar exists, after any earlier soft buttons have
        // been removed.
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();
    }

    static public ThemeForm getInstance() {
        if (ThemeForm.instance == null)
            ThemeForm.instance = new ThemeForm();

        return ThemeForm.instance;
    }

    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;

        Object source = ev.getSource();
        String theme;
        // Only DefaultButton sources are handled. If OK is pressed while nothing is focused, or
        // while a component of another kind has focus, nothing happens.
        if (source != null && source instanceof DefaultButton) {
            theme = (String)((DefaultButton)source).getValue();
            if (Utilities.isStringEmpty(theme, false))
                return;

            /*
             * Compare theme name, if equal, then do nothing
             */
            if (Comparator.compare(theme, Preferences.getInstance().getThemeName()) == 1) {
                // The chosen theme is already active, so the form closes without writing to
                // preferences.
                softButtonClicked(SoftButton.NEGATIVE);
                return;
            }
            /*
             * Set theme name to preferences storage
             */
            Preferences.getInstance().setThemeName(theme);
            softButtonClicked(SoftButton.NEGATIVE);
        }
    }

    private boolean refreshContents() {
        // The old buttons and focus are cleared so that the first new button becomes the focused
        // one further down.
        removeAll();
        setFocused(null);

        Vector theme_vector = InterfaceUtilities.getThemeVector();
        // With no themes the form stays empty and nothing can be chosen.
        if (theme_vector == null || theme_vector.isEmpty())
            return false;

        String theme = null;
        DefaultButton main_button = null;
        ThemeImage main_button_icon = null;
        Font default_font = null;
        Style icon_unselected_style = null;

        for (Enumeration e=theme_vector.elements(); e.hasMoreElements(); ) {
            theme = (String)e.nextElement();

            /*
             * Create button
             */
            main_button = new DefaultButton(Application.getInstance().localization_getValue(theme));
            // The untranslated theme key is stored as the value, which actionPerformed reads back;
            // the label shows the localized text.
            main_button.setValue(theme);

            /*
             * Set icon
             */
            main_button_icon = null;
            // Dark gets a white outline on a black fill and light gets the reverse; any other
            // theme has no icon.
            switch (theme) {
                case "THEME_FORM_DARK":
                    main_button_icon = new ThemeImage(0xffffff, 0x000000);
                    break;

                case "THEME_FORM_LIGHT":
                    main_button_icon = new ThemeImage(0x000000, 0xffffff);
                    break;

                default:
                    main_button_icon = null;
                    break;
            }
            if (main_button_icon != null) {
                icon_unselected_style = new Style(main_button.getIconWest().getUnselectedStyle());
                default_font = icon_unselected_style.getFont();
                if (default_font == null)
                    default_font = Font.getDefaultFont();
                // The icon is a square whose side is the font height of the button's west icon
                // style, or of the default font; a 24 px font gives a 24x24 icon.
                main_button_icon.setWidth(default_font.getHeight());
                main_button_icon.setHeight(default_font.getHeight());
                main_button.setIcon(main_button_icon);
            }

            /*
             * Add actionListener
             */
            main_button.addActionListener(this);

            // The first button added gets focus, so pressing OK without moving applies the first
            // theme in the list.
            if (getFocused() == null)
                setFocused(main_button);

            addComponent(main_button);
        }
        return true;
    }

    protected void softButtonClicked(int commandIndex) {
        super.softButtonClicked(commandIndex);

        switch (commandIndex) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;

            case SoftButton.POSITIVE:
                // OK acts on the focused component as if it had been clicked.
                actionPerformed(new ActionEvent(getFocused()));
                break;
        }
    }

    public void show() {
        // Rebuilt before showing so that the buttons match the current theme list.
        refreshContents();
        super.show();
    }

    /*
     * Icon drawn as a filled circle with an outline, centered in the given area
     */
    private class ThemeImage extends Image {

        private int strokeColor = 0xffffff;
        private int fillColor = 0x000000;
        private int width = 0;
        private int height = 0;

        private ThemeImage(int stroke_color, int fill_color) {
            // No native image is wrapped; all painting is done by the drawImage overrides below.
            super(null);

            strokeColor = stroke_color;
            fillColor = fill_color;
        }

        public int getWidth() {
            return (width < 0) ? 0 : width;
        }

        public void setWidth(int w) {
            if (w < 0)
                width = 0;
            else
                width = w;
        }

        public int getHeight() {
            return (height < 0) ? 0 : height;
        }

        public void setHeight(int h) {
            if (h < 0)
                height = 0;
            else
                height = h;
        }

        protected void drawImage(Graphics g, Object nativeImage, int x, int y) {
            drawImage(g, nativeImage, x, y, getWidth(), getHeight());
        }

        protected void drawImage(Graphics g, Object nativeImage, int x, int y, int width, int height) {
            // Drawn in the centred square of side d. Example: 20x16 gives d=16, fill at
            // (x+5,y+3) sized 10, outline at (x+4,y+2) sized 12.
            int d = Math.min(width, height);
            g.setColor(fillColor);
            g.fillArc(x + (width - d) / 2 + 3, y + (height - d) / 2 + 3, d - 6, d - 6, 0, 360);
            g.setColor(strokeColor);
            g.drawArc(x + (width - d) / 2 + 2, y + (height - d) / 2 + 2, d - 4, d - 4, 0, 360);
        }

        public boolean isAnimation() {
            return false;
        }

        /**
         * Not opaque, so the button background shows around the circle.
         */
        public boolean isOpaque() {
            return false;
        }

        public boolean isSVG() {
            return false;
        }
    }
}
