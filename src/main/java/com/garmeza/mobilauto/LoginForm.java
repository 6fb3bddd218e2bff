package com.garmeza.mobilauto;

import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Asks for the driver's login and password, stores them in Preferences and starts the connection.
 * StatusForm then sends the login message on connect and shows itself on a good answer, or an
 * error over MainForm.
 */
public class LoginForm extends FormImplementation {

    protected static LoginForm instance = null;

    protected Label labelLogin = null;
    protected TextField textFieldLogin = null;
    protected Label labelPassword = null;
    protected TextField textFieldPassword = null;

    /** Builds the two fields once */
    public LoginForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("LOGIN_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        // OK is the only way to log in, so it is added with or without a button bar.
        addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        labelLogin = new Label();
        labelLogin.setText(Application.getInstance().localization_getValue("LOGIN_FORM_LOGIN"));
        labelLogin.setFocusable(false);
        addComponent(labelLogin);

        // Logins are driver numbers, as MessageSendForm reads them.
        textFieldLogin = new TextField();
        textFieldLogin.setSingleLineTextArea(true);
        textFieldLogin.setLabelForComponent(labelLogin);
        textFieldLogin.setConstraint(TextArea.NUMERIC);
        textFieldLogin.setInputMode("123");
        textFieldLogin.setUseSoftkeys(false);
        addComponent(textFieldLogin);

        labelPassword = new Label();
        labelPassword.setText(Application.getInstance().localization_getValue("LOGIN_FORM_PASSWORD"));
        labelPassword.setFocusable(false);
        addComponent(labelPassword);

        textFieldPassword = new TextField();
        textFieldPassword.setSingleLineTextArea(true);
        textFieldPassword.setLabelForComponent(labelPassword);
        textFieldPassword.setConstraint(TextArea.PASSWORD);
        textFieldPassword.setUseSoftkeys(false);
        addComponent(textFieldPassword);
    }

    /** Returns the single instance, created on first call */
    public static LoginForm getInstance() {
        if (instance == null)
            instance = new LoginForm();
        return instance;
    }

    /** Fills the fields with the stored login and password before showing */
    @Override
    public void show() {
        String login = Preferences.getInstance().getLogin();
        String password = Preferences.getInstance().getPassword();
        textFieldLogin.setText(login == null ? "" : login);
        textFieldPassword.setText(password == null ? "" : password);
        setFocused(textFieldLogin);
        super.show();
    }

    /**
     * NEGATIVE goes back. POSITIVE stores the login and password and starts the connection behind the
     * connection wait dialog, whose Cancel stops it.
     */
    @Override
    protected void softButtonClicked(int id) {
        super.softButtonClicked(id);
        switch (id) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                Preferences.getInstance().setLogin(textFieldLogin.getText().trim());
                Preferences.getInstance().setPassword(textFieldPassword.getText());

                Application.getInstance().connectionWaitDialog_show();
                if (PlatformUtilities.isServiceNeeded()) {
                    Service.start();
                    Service.setForeground();
                }
                Application.getSocketInterface().start(Preferences.getInstance().getServerDataList(), StatusForm.getInstance());
                break;
        }
    }
}
