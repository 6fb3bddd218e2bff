/*
 * Lets the user pick the app's language from a vertical list of buttons, one per locale that the
 * application reports. The list is rebuilt on every show: the application locale is switched to
 * each entry in turn to read that locale's own display name, then restored. Tapping a button, or
 * pressing the POSITIVE soft button on the focused one, saves the locale in Preferences and warns
 * that a restart is needed. Picking the locale already saved just returns to the previous form.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

import java.util.Enumeration;
import java.util.Vector;

public class LocaleForm extends FormImplementation implements ActionListener {
    /**
     * Created lazily by getInstance and reused afterwards, so its contents persist between shows.
     */
    protected static LocaleForm instance = null;
    
    /**
     * Constructor
     */
    public LocaleForm() {
        super();
        
        // Set title and layout
        setTitle(Application.getInstance().localization_getValue("LOCALE_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        // Activate soft buttons        
        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            // The ids POSITIVE and NEGATIVE are the ones softButtonClicked handles: POSITIVE confirms the focused
            // button and NEGATIVE goes back.
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();
    }
    
    /**
     * Get instance
     * @return The instance
     */
    public static LocaleForm getInstance() {
        if (instance == null)
            instance = new LocaleForm();
        return instance;
    }
    
    /* (non-Javadoc)
     * @see com.codename1.ui.events.ActionListener#actionPerformed(com.codename1.ui.events.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e == null)
            return;
        
        Object source = e.getSource();
        // The POSITIVE soft button passes the focused component, which is null when the list is
        // empty; that case and any non-button source stop here.
        if (source == null || (!(source instanceof DefaultButton)))
            return;

        String locale = (String)((DefaultButton)source).getValue();
        
        if (Utilities.isStringEmpty(locale, false))
            return;
        // A locale that compares equal to the saved one (result 1) changes nothing, so the form
        // just goes back.
        if (Comparator.compare(locale, Preferences.getInstance().getLocale()) == 1) {
            softButtonClicked(SoftButton.NEGATIVE);
            return;
        }

        // Only the stored preference changes; the running application locale is untouched, hence
        // the restart warning.
        Preferences.getInstance().setLocale(locale);
        
        Application.getInstance().errorDialog_show(
            Application.getInstance().localization_getValue("WARNING"),
            Application.getInstance().localization_getValue("CHANGES_RESTART"),
            null);
    }

    /**
     * Refill the contents
     * @return result (true - ok, false - error)
     */
    private boolean refreshContents() {
        removeAll();
        // Focus is cleared so the first button added below takes it.
        setFocused(null);

        Vector list = Application.getInstance().localization_getLocaleList();
        if (list != null) {
            String originalLocale = Application.getInstance().getLocale();
            Enumeration enumeration = list.elements();
            while (enumeration.hasMoreElements()) {
                String locale = (String)(enumeration.nextElement());
                // Switching locales lets LOCALE_NAME resolve in each language itself; the original
                // locale is restored after the loop, and the raw code is used when the name is
                // empty.
                Application.getInstance().setLocale(locale);
                String localeName = Application.getInstance().localization_getValue("LOCALE_NAME");
                if (Utilities.isStringEmpty(localeName, false))
                    localeName = locale;
                DefaultButton button = new DefaultButton(localeName);
                button.setValue(locale);
                button.addActionListener(this);
                if (getFocused() == null)
                    setFocused(button);

                // The icon uses the language part only, e.g. "pt-BR" gives "pt"; a leading '-' (i
                // == 0) keeps the whole string.
                int i = locale.indexOf('-');
                if (i > 0)
                    locale = locale.substring(0, i);
                button.setIcon(locale);

                addComponent(button);
            }
            Application.getInstance().setLocale(originalLocale);

            return true;
        }
        return false;
    }

    /**
     * Soft button clicked
     * @param id Soft button id
     */
    @Override
    protected void softButtonClicked(int id) {
        super.softButtonClicked(id);
        
        switch (id) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                actionPerformed(new ActionEvent(getFocused()));
                break;
            default:
                break;
        }
    }
    
    /* 
     * (non-Javadoc)
     * @see com.codename1.ui.Form#show()
     */
    @Override
    public void show() {
        // Rebuilt on each show so the list and focus match the current locale list.
        refreshContents();
        super.show();
    }
}
