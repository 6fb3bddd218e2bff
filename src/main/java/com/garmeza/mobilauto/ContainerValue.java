package com.garmeza.mobilauto;

import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.FontImage;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.util.EventDispatcher;

/**
 * Button-styled row with an optional west icon and a LabelValue that shows the text and its
 * values. The icon button is the lead component, so a press anywhere on the row acts on it, and
 * the action listeners get this container as the source.
 * The east slots of getContainerMain (beside the whole value) and getContainerValue (right after
 * the label) are left free for callers.
 */
public class ContainerValue extends Container implements ActionListener {
	private Container containerWest = null;
	private Button button = null;
	private Container containerMain = null;
	private Container containerValue = null;
	private LabelValue label = null;
	private EventDispatcher actionListeners = new EventDispatcher();

	public ContainerValue(String text) {
		this(text, '\0');
	}

	public ContainerValue(String text, char materialIcon) {
		super(new BorderLayout());
		setUIID("Button");

		containerWest = new Container(new BorderLayout());
		containerWest.setVisible(false);
		DefaultButton.removeBackground(containerWest);
		button = new Button();
		button.setUIID("DefaultButtonIcon");
		DefaultButton.removeBackground(button);
		button.addActionListener(this);
		containerWest.addComponent(BorderLayout.CENTER, button);
		setIcon(materialIcon);

		label = new LabelValue(text);
		label.setUIID("LabelButton");
		label.setFocusable(false);
		containerValue = new Container(new BorderLayout());
		DefaultButton.removeBackground(containerValue);
		containerValue.addComponent(BorderLayout.CENTER, label);
		containerMain = new Container(new BorderLayout());
		DefaultButton.removeBackground(containerMain);
		containerMain.addComponent(BorderLayout.CENTER, containerValue);

		addComponent(BorderLayout.WEST, containerWest);
		addComponent(BorderLayout.CENTER, containerMain);

		setLeadComponent(button);
	}

	/** A row restyled after it is built (as a plain label) shows its text in that style too */
	@Override
	public void setUIID(String id) {
		super.setUIID(id);
		if (label != null)
			label.setUIID(id);
	}

	/** Re-fired with this as the source */
	public void actionPerformed(ActionEvent ev) {
		actionListeners.fireActionEvent(new ActionEvent(this));
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.addListener(listener);
	}

	public Button getButton() {
		return button;
	}

	public LabelValue getLabel() {
		return label;
	}

	public Container getContainerMain() {
		return containerMain;
	}

	public Container getContainerValue() {
		return containerValue;
	}

	/** Sets the text shown before the values */
	public void setText(String text) {
		label.setText(text);
	}

	/** '\0' means no icon: the west container is hidden */
	public void setIcon(char materialIcon) {
		if (materialIcon == '\0')
			button.setIcon(null);
		else
			FontImage.setMaterialIcon(button, materialIcon);
		boolean visible = button.getIcon() != null;
		if (containerWest.isVisible() != visible) {
			containerWest.setUIID(visible ? "DefaultButtonWest" : "Container");
			containerWest.setVisible(visible);
		}
	}

	/** Sets the text color of the whole row */
	public void setForegroundColor(int color) {
		InterfaceUtilities.componentSetStyle(this, "fgColor", new Integer(color));
	}

	/** Sets the font of the whole row */
	public void updateFont(Font font) {
		InterfaceUtilities.componentSetStyle(this, "font", font);
	}
}
