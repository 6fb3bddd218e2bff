/*
 * Adjusts the Codename One look at runtime: it edits single style values per UIID or per
 * component, swaps the default font across a fixed list of UIIDs, installs the native theme with
 * extra button styles built from the "Button" style, and offers two main-thread helpers. Each
 * style edit goes through styleSetValue, which maps a key such as "font", "fgColor" or "margin"
 * onto a Style, and is repeated for four states: unselected, selected, disabled ("dis") and
 * pressed ("press"). After a theme or font change, the "Title" styles are copied to "__Title" by
 * storeComponentStyles, and later font edits on titles are merged against that copy through
 * checkFont. Theme and font changes are gathered in a Hashtable of theme props and applied in one
 * UIManager.addThemeProps call.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.plaf.UIManager;

import java.util.Hashtable;
import java.util.Vector;

public class InterfaceUtilities {
   /**
    * Names of the child nodes in the serialized default font; parseDefaultFont matches them
    * against trimmed, lower-cased child names.
    */
   protected static final String FONT_DATA_FACE = "fontface";
   protected static final String FONT_DATA_SIZE = "fontsize";
   protected static final String FONT_DATA_STYLE = "fontstyle";
   /**
    * Prefix for the names under which copies of theme styles are kept, for example "__Title" for
    * the copy of "Title".
    */
   private static final String STANDARD_THEME_PROP_PREFIX = "__";
   /**
    * Lazily created plain medium system font, used only as the last font fallback for
    * DefaultButtonIcon and kept for later calls.
    */
   private static Font defaultSystemFont;
   /**
    * Per-thread flag that runOnMainThread sets around callSerially and that isMainThread reads;
    * other threads never see it.
    */
   private static final ThreadLocal<Boolean> isCallSeriallyInProgress = new ThreadLocal<Boolean>();
   /**
    * Lazily built list of theme names, shared by every caller of getThemeVector.
    */
   private static Vector themeVector;

   // Combines the font with the native font of the given style; a non-native font yields null.
   private static Font checkFont(Font font, Style style) {
      // With no style, or with a style whose own font is not native, the given font is returned
      // unchanged.
      if (style != null) {
         Font styleFont = style.getFont();
         if (isNativeFont(styleFont)) {
            if (isNativeFont(font)) {
               // Size merge: a small style font takes the given size when that size is medium or
               // large, a large style font stays large, and any other non-zero size takes the
               // given size. A zero style size stays zero unless the given font is large.
               int size = styleFont.getSize();
               if (size != 0) {
                  switch (size) {
                     case Font.SIZE_SMALL:
                        int fontSize = font.getSize();
                        if (fontSize == Font.SIZE_MEDIUM || fontSize == Font.SIZE_LARGE) {
                           size = font.getSize();
                        }
                        break;
                     case Font.SIZE_LARGE:
                        break;
                     default:
                        size = font.getSize();
                        break;
                  }
               } else if (font.getSize() == Font.SIZE_LARGE) {
                  size = Font.SIZE_LARGE;
               }

               // Face comes from the given font and the style bits are OR-ed, so a bold style font
               // merged with an italic given font yields bold italic.
               font = Font.createSystemFont(font.getFace(), styleFont.getStyle() | font.getStyle(), size);
            } else {
               font = null;
            }
         }
      }

      return font;
   }

   /**
    * Applies one key and value to the style in place and returns that style, or null when the
    * style is null, the key is blank or unknown, or the value has the wrong type. Callers take
    * null as "nothing changed". A non-null baseStyle only matters for fonts, which are merged with
    * it through checkFont.
    */
   private static Style styleSetValue(Style style, String key, Object value, Style baseStyle) {
      if (style != null) {
         if (!Utilities.isStringEmpty(key, true) && value != null) {
            key = key.trim();
            // Keys are trimmed first, so " font " is matched as "font".
            if (Comparator.compare(key, "font") == 1) {
               if (value instanceof Font) {
                  Font font = checkFont((Font)value, baseStyle);
                  // When checkFont returns null, the style is left as it was but is still
                  // returned, so the caller counts the call as a change.
                  if (font != null) {
                     style.setFont(font, false);
                  }

                  return style;
               }

               // An Integer is read as a bit mask of Font constants. Monospace wins over
               // proportional, and large wins over small. For example, FACE_MONOSPACE | STYLE_BOLD
               // | SIZE_LARGE gives a monospace bold large system font.
               if (value instanceof Integer) {
                  int flags = (Integer)value;
                  int face;
                  if ((flags & Font.FACE_MONOSPACE) > 0) {
                     face = Font.FACE_MONOSPACE;
                  } else if ((flags & Font.FACE_PROPORTIONAL) > 0) {
                     face = Font.FACE_PROPORTIONAL;
                  } else {
                     face = Font.FACE_SYSTEM;
                  }

                  int fontStyle = Font.STYLE_PLAIN;
                  if ((flags & Font.STYLE_BOLD) > 0) {
                     fontStyle = Font.STYLE_BOLD;
                  }

                  if ((flags & Font.STYLE_ITALIC) > 0) {
                     fontStyle |= Font.STYLE_ITALIC;
                  }

                  if ((flags & Font.STYLE_UNDERLINED) > 0) {
                     fontStyle |= Font.STYLE_UNDERLINED;
                  }

                  int size;
                  if ((flags & Font.SIZE_LARGE) > 0) {
                     size = Font.SIZE_LARGE;
                  } else if ((flags & Font.SIZE_SMALL) > 0) {
                     size = Font.SIZE_SMALL;
                  } else {
                     size = Font.SIZE_MEDIUM;
                  }

                  // Calls itself with the built Font, so the font branch above also merges the new
                  // font with baseStyle.
                  return styleSetValue(style, key, Font.createSystemFont(face, fontStyle, size), baseStyle);
               }
            } else {
               if (Comparator.compare(key, "fgColor") == 1) {
                  if (value instanceof Integer) {
                     style.setFgColor((Integer)value, false);
                     return style;
                  }

                  return null;
               }

               if (Comparator.compare(key, "bgColor") == 1) {
                  if (value instanceof Integer) {
                     style.setBgColor((Integer)value, false);
                     return style;
                  }

                  return null;
               }

               if (Comparator.compare(key, "align") == 1) {
                  if (value instanceof Integer) {
                     style.setAlignment((Integer)value, false);
                     return style;
                  }

                  return null;
               }

               if (Comparator.compare(key, "transparency") == 1) {
                  if (value instanceof Integer) {
                     style.setBgTransparency((Integer)value, false);
                     return style;
                  }

                  return null;
               }

               // A single Integer sets the same padding on all four sides.
               if (Comparator.compare(key, "padding") == 1) {
                  if (value instanceof Integer) {
                     int padding = (Integer)value;
                     style.setPadding(padding, padding, padding, padding);
                     return style;
                  }

                  return null;
               }

               if (Comparator.compare(key, "margin") == 1) {
                  // The array form needs at least two non-null entries and passes the first two to
                  // the two-argument setMargin. A shorter array, or a null entry, gives null.
                  if (value instanceof Integer[]) {
                     Integer[] margins = (Integer[])value;
                     if (margins.length > 1 && margins[0] != null && margins[1] != null) {
                        style.setMargin(margins[0], margins[1]);
                        return style;
                     }

                     return null;
                  }

                  // A single Integer sets the same margin on all four sides. A "margin" value of
                  // any other type falls through to null.
                  if (value instanceof Integer) {
                     int margin = (Integer)value;
                     style.setMargin(margin, margin, margin, margin);
                     return style;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Copies the theme styles of every state of the given UIID to "__" + name. It returns true for
    * any non-empty name, even if some states have no style to copy.
    */
   private static boolean storeComponentStyles(String name) {
      if (Utilities.isStringEmpty(name, false)) {
         return false;
      } else {
         String storedName = STANDARD_THEME_PROP_PREFIX + name;
         storeComponentStyles(name, false, null, storedName);
         storeComponentStyles(name, true, null, storedName);
         storeComponentStyles(name, false, "dis", storedName);
         storeComponentStyles(name, false, "press", storedName);
         return true;
      }
   }

   /**
    * Copies one state. A state for which the theme has no style is skipped and reports false.
    */
   private static boolean storeComponentStyles(String name, boolean selected, String type, String storedName) {
      Style style = getComponentStyle(name, selected, type);
      return style == null ? false : setComponentStyle(storedName, selected, type, style);
   }

   /**
    * Sets a key for the UIID in all four states. Names in the processed table are stored
    * upper-cased, so "title" and "Title" count as one entry per pass. An entry that is already
    * processed returns true without any change. Otherwise the result is true when at least one
    * state changed.
    */
   private static boolean componentSetStyle(String name, String key, Object value, Hashtable<Object, String> processed) {
      boolean result = true;
      if (!Utilities.isStringEmpty(name, true) && !Utilities.isStringEmpty(key, true) && value != null) {
         name = name.trim();
         String trimmedKey = key.trim();
         if (processed == null || !processed.containsKey(name.toUpperCase())) {
            String baseStyleName;
            // Only the "Title" UIID merges fonts against its "__Title" copy.
            if (Comparator.compare(name, "Title") == 1) {
               baseStyleName = STANDARD_THEME_PROP_PREFIX + name;
            } else {
               baseStyleName = null;
            }

            boolean changed = componentSetStyle(name, trimmedKey, value, false, null, baseStyleName);
            changed |= componentSetStyle(name, trimmedKey, value, true, null, baseStyleName);
            changed |= componentSetStyle(name, trimmedKey, value, false, "dis", baseStyleName);
            changed |= componentSetStyle(name, trimmedKey, value, false, "press", baseStyleName);
            if (processed != null) {
               processed.put(name.toUpperCase(), "1");
            }

            result = changed;
         }

         return result;
      } else {
         return false;
      }
   }

   /**
    * Reads the plain (unselected) theme style of the UIID and the plain style of the base copy,
    * applies the value, and stores the result under the requested state through setComponentStyle.
    */
   private static boolean componentSetStyle(String name, String key, Object value, boolean selected, String type, String baseStyleName) {
      Style style = getComponentStyle(name, false, null);
      Style baseStyle;
      if (!Utilities.isStringEmpty(baseStyleName, false)) {
         baseStyle = getComponentStyle(baseStyleName, false, null);
      } else {
         baseStyle = null;
      }

      style = styleSetValue(style, key, value, baseStyle);
      if (style == null) {
         return false;
      } else {
         setComponentStyle(name, selected, type, style);
         return true;
      }
   }

   /**
    * Same as the full form, with no processed table and no client-property base style.
    */
   public static boolean componentSetStyle(Component component, String key, Object value) {
      return componentSetStyle(component, key, value, null, false);
   }

   /**
    * Applies a key and value to all four state styles of the component, then recurses into the
    * children of a Container. The result reflects only this component's own states, not its
    * children. A processed table keyed by component instance makes a component that appears again
    * in the same pass return true untouched.
    */
   public static boolean componentSetStyle(Component component, String key, Object value, Hashtable<Object, String> processed, boolean useClientStyle) {
      if (component != null && !Utilities.isStringEmpty(key, true) && value != null) {
         String uiid = component.getUIID();
         boolean isTitle = false;
         // A component counts as a title if its UIID is "Title" or if it is the title component of
         // its form. Title font edits are merged with the "__" + UIID copy of the theme style.
         if (!Utilities.isStringEmpty(uiid, false)) {
            if (Comparator.compare(uiid, "Title") == 1) {
               isTitle = true;
            } else {
               Form form = component.getComponentForm();
               if (form != null && component == form.getTitleComponent()) {
                  isTitle = true;
               }
            }
         }

         key = key.trim();
         boolean result = true;
         if (processed == null || !processed.containsKey(component)) {
            String baseStyleName = isTitle ? STANDARD_THEME_PROP_PREFIX + uiid : null;
            result = componentSetStyle(component, key, value, false, null, baseStyleName, useClientStyle);
            result |= componentSetStyle(component, key, value, true, null, baseStyleName, useClientStyle);
            result |= componentSetStyle(component, key, value, false, "dis", baseStyleName, useClientStyle);
            result |= componentSetStyle(component, key, value, false, "press", baseStyleName, useClientStyle);
            if (component instanceof Container) {
               Container container = (Container)component;
               int count = container.getComponentCount();

               for(int i = 0; i < count; ++i) {
                  Component child = container.getComponentAt(i);
                  if (child != null) {
                     // Children ignore the caller's useClientStyle. Only the title component of a
                     // Form gets true, so its previous client-stored style serves as the font
                     // base.
                     boolean childIsTitle = container instanceof Form && child == ((Form)container).getTitleComponent();
                     componentSetStyle(child, key, value, processed, childIsTitle);
                  }
               }
            }

            if (processed != null) {
               processed.put(component, "1");
            }
         }

         return result;
      } else {
         return false;
      }
   }

   /**
    * Sets the value on one state of the component. A type other than null/empty, "dis" or "press"
    * returns false.
    */
   private static boolean componentSetStyle(Component component, String key, Object value, boolean selected, String type, String baseStyleName, boolean useClientStyle) {
      if (component != null && !Utilities.isStringEmpty(key, false) && value != null) {
         // Client property under which the last applied style of this state is kept
         String propertyName;
         Style style;
         Style baseStyle;
         if (Utilities.isStringEmpty(type, false)) {
            if (selected) {
               style = component.getSelectedStyle();
               propertyName = "__style__#sel";
            } else {
               style = component.getUnselectedStyle();
               propertyName = "__style__";
            }
         } else if (Comparator.compare(type, "dis") == 1) {
            style = component.getDisabledStyle();
            propertyName = "__style__#dis";
         } else {
            if (Comparator.compare(type, "press") != 1) {
               return false;
            }

            style = component.getPressedStyle();
            propertyName = "__style__#press";
         }

         // A named base copy takes precedence over the style kept in the client property. Without
         // either, fonts are applied unmerged.
         if (Utilities.isStringEmpty(baseStyleName, false)) {
            if (useClientStyle) {
               baseStyle = (Style)component.getClientProperty(propertyName);
            } else {
               baseStyle = null;
            }
         } else {
            baseStyle = getComponentStyle(baseStyleName, selected, type);
         }

         style = styleSetValue(style, key, value, baseStyle);
         if (style == null) {
            return false;
         } else {
            if (Utilities.isStringEmpty(type, false)) {
               if (selected) {
                  component.setSelectedStyle(style);
               } else {
                  component.setUnselectedStyle(style);
               }
            } else if (Comparator.compare(type, "dis") == 1) {
               component.setDisabledStyle(style);
            } else if (Comparator.compare(type, "press") == 1) {
               component.setPressedStyle(style);
            }

            // Keeps the result so the next call with useClientStyle can merge against it.
            if (useClientStyle) {
               component.putClientProperty(propertyName, style);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public static Font getDefaultFont() {
      return Font.getDefaultFont();
   }

   /**
    * Normalizes the arguments before building a system font. An unknown face becomes FACE_SYSTEM,
    * an unknown size becomes SIZE_MEDIUM, and the style keeps only the STYLE_BOLD, STYLE_ITALIC
    * and STYLE_UNDERLINED bits (mask 7). For example, face 99 with size 99 gives a system medium
    * font.
    */
   public static boolean setDefaultFont(int face, int style, int size) {
      if (face != Font.FACE_MONOSPACE && face != Font.FACE_PROPORTIONAL) {
         face = Font.FACE_SYSTEM;
      }

      if (size != Font.SIZE_SMALL && size != Font.SIZE_LARGE) {
         size = Font.SIZE_MEDIUM;
      }

      return setDefaultFont(Font.createSystemFont(face, style & 7, size));
   }

   /**
    * Re-applies the current default font to the theme, with no unchanged check.
    */
   public static boolean setDefaultFont() {
      return setDefaultFont(getDefaultFont());
   }

   public static boolean setDefaultFont(Font font) {
      return setDefaultFont(font, false);
   }

   /**
    * Writes the font for one state under a key built from the UIID and the state infix, for
    * example "Button.font", "Button.sel#font" or "Button.press#font". For "Title", the font is
    * first merged with the stored "__Title" copy, and that state is skipped when no copy exists.
    */
   private static void processComponentFont(String name, boolean selected, String type, Hashtable themeProps, Font font) {
      if (themeProps == null) {
         return;
      }

      if (Comparator.compare(name, "Title") == 1) {
         Style storedStyle = getComponentStyle(STANDARD_THEME_PROP_PREFIX + name, selected, type);
         if (storedStyle == null) {
            return;
         }

         font = checkFont(font, storedStyle);
      }

      themeProps.put(name + "." + getComponentStyleType(selected, type) + "font", font);
   }

   /**
    * Pressed and disabled pass selected as true, but the non-empty type makes
    * getComponentStyleType ignore it.
    */
   static void processComponentFont(String name, Hashtable themeProps, Font font) {
      processComponentFont(name, true, null, themeProps, font);
      processComponentFont(name, false, null, themeProps, font);
      processComponentFont(name, true, "press", themeProps, font);
      processComponentFont(name, true, "dis", themeProps, font);
   }

   public static boolean setDefaultFont(Font font, boolean skipIfUnchanged) {
      Font defaultFont = getDefaultFont();
      // With skipIfUnchanged, a font equal to the current default, or null when the default is
      // also null, returns true at once and changes nothing.
      if (skipIfUnchanged && (font == null && font == defaultFont || font != null && font.equals(defaultFont))) {
         return true;
      } else {
         Hashtable themeProps = new Hashtable();
         // Font keys are written for every UIID in this fixed list, plus "LabelButton". A UIID
         // missing from the list keeps its theme font.
         String[] names = new String[]{"", "Button", "Calendar", "CalendarDay", "CalendarDate", "CalendarNavigation", "CalendarSelectedDay", "CalendarTitle", "CheckBox", "ComboBox", "ComboBoxFocus", "ComboBoxItem", "ComboBoxList", "ComboBoxPopup", "Command", "CommandFocus", "CommandList", "Container", "ContentPane", "Dialog", "DialogBody", "DialogTitle", "Form", "HorizontalScroll", "HorizontalScrollThumb", "HTMLLink", "HTMLMultiComboBoxItem", "HTMLOptgroup", "HTMLOptgroupItem", "HTMLFieldset", "HTMLHR", "Label", "List", "ListRenderer", "ListRendererFocus", "MediaComponent", "Menu", "MonthView", "RadioButton", "Scroll", "ScrollThumb", "SoftButton", "Spinner", "SpinnerRenderer", "TabbedPane", "Table", "TableHeader", "TableCell", "TextArea", "TextField", "Title", "TouchCommand", "Tree", "TreeNode", "VKB", "VKBButton", "VKBSpecialButton", "VKBtooltip", "VKBTextInput"};

         for(int i = 0; i < names.length; ++i) {
            processComponentFont(names[i], themeProps, font);
         }

         processComponentFont("LabelButton", themeProps, font);
         processDefaultButtonStylePadding("DefaultButtonWest", true, themeProps);
         processDefaultButtonStylePadding("DefaultButtonEast", false, themeProps);
         processDefaultButtonIconStyle(themeProps);
         // The command behavior is saved before the theme props are added and set back afterwards,
         // so the font change leaves it as it was.
         int commandBehavior = Display.getInstance().getCommandBehavior();
         // The props are added only when a theme was installed. The default font is still replaced
         // below in either case.
         if (UIManager.getInstance().wasThemeInstalled()) {
            UIManager.getInstance().addThemeProps(themeProps);
         }

         Display.getInstance().setCommandBehavior(commandBehavior);
         // The title copy is taken again after the new fonts, so later title edits merge against
         // the new font.
         storeComponentStyles("Title");
         FormImplementation current = FormImplementation.getCurrent();
         if (current != null) {
            current.refreshTheme(true);
            current.revalidate();
         }

         // The default font is set last, so every step above still sees the old default through
         // getDefaultFont.
         Font.setDefaultFont(font);
         return true;
      }
   }

   /**
    * Starts from the face, size and style of the current default font when it is native, and from
    * zeros otherwise. Matching children then override each value. It always returns true.
    */
   public static boolean parseDefaultFont(MessageNode node) {
      Font defaultFont = getDefaultFont();
      boolean isNative = isNativeFont(defaultFont);
      int style = 0;
      int size = 0;
      int face = 0;
      if (isNative) {
         face = defaultFont.getFace();
         size = defaultFont.getSize();
         style = defaultFont.getStyle();
      }

      int childCount = node.getChildCount();

      for(int i = 0; i < childCount; ++i) {
         MessageNode child = node.getChild(i);
         if (child != null) {
            // Child names are trimmed and compared lower-cased.
            String childName = child.getName().trim().toLowerCase();
            if (Comparator.compare(childName, FONT_DATA_FACE) == 1) {
               // Any value other than monospace or proportional, for example one that reads as 0,
               // becomes FACE_SYSTEM.
               face = Utilities.stringToInteger(child.getText(), 0);
               if (face != Font.FACE_MONOSPACE && face != Font.FACE_PROPORTIONAL) {
                  face = Font.FACE_SYSTEM;
               }
            } else if (Comparator.compare(childName, FONT_DATA_SIZE) == 1) {
               size = Utilities.stringToInteger(child.getText(), 0);
               if (size != Font.SIZE_SMALL && size != Font.SIZE_LARGE) {
                  size = Font.SIZE_MEDIUM;
               }
            } else if (Comparator.compare(childName, FONT_DATA_STYLE) == 1) {
               // Only the bold, italic and underline bits (mask 7) are kept.
               style = Utilities.stringToInteger(child.getText(), 0) & 7;
            }
         }
      }

      // When face, size and style are all zero, the default font is left as it is.
      if (face != 0 || size != 0 || style != 0) {
         setDefaultFont(face, style, size);
      }

      return true;
   }

   /**
    * Builds the node that parseDefaultFont reads back: a node named "i" with face, size and style
    * children. It returns null when the default font is missing or not native.
    */
   public static MessageNode serializeDefaultFont() {
      Font defaultFont = getDefaultFont();
      if (defaultFont != null && isNativeFont(defaultFont)) {
         MessageNode node = new MessageNode();
         node.setName("i");
         node.addChild(FONT_DATA_FACE, Integer.toString(defaultFont.getFace()));
         node.addChild(FONT_DATA_SIZE, Integer.toString(defaultFont.getSize()));
         node.addChild(FONT_DATA_STYLE, Integer.toString(defaultFont.getStyle()));
         return node;
      } else {
         return null;
      }
   }

   /**
    * Null and non-Font objects give false. A Font counts as native when getNativeFont returns
    * non-null.
    */
   public static boolean isNativeFont(Object object) {
      boolean result;
      if (object != null && object instanceof Font) {
         result = ((Font)object).getNativeFont() != null;
      } else {
         result = false;
      }

      return result;
   }

   public static Vector getThemeVector() {
      // Built once, and only on Android; elsewhere this returns null.
      if (themeVector == null && PlatformUtilities.getPlatform() == Application.PLATFORM_OS_ANDROID) {
         // These names are the ones setTheme compares against and stores in Preferences.
         themeVector = new Vector();

         themeVector.addElement("THEME_FORM_DARK");
         themeVector.addElement("THEME_FORM_LIGHT");
      }

      return themeVector;
   }

   public static void initialize() {
   }

   /**
    * Gives the infix for a state in theme keys: "sel#" for selected, "" for unselected, and type +
    * "#" for a custom type, for example "press#". When a type is given, selected is ignored.
    */
   private static String getComponentStyleType(boolean selected, String type) {
      return Utilities.isStringEmpty(type, false) ? (selected ? "sel#" : "") : type + "#";
   }

   /**
    * An empty or null name gives null. For custom types, selected is ignored.
    */
   protected static Style getComponentStyle(String name, boolean selected, String type) {
      if (Utilities.isStringEmpty(name, false)) {
         return null;
      } else if (Utilities.isStringEmpty(type, false)) {
         return selected ? UIManager.getInstance().getComponentSelectedStyle(name) : UIManager.getInstance().getComponentStyle(name);
      } else {
         return UIManager.getInstance().getComponentCustomStyle(name, type);
      }
   }

   protected static boolean setComponentStyle(String name, boolean selected, String type, Style style) {
      if (!Utilities.isStringEmpty(name, false) && style != null) {
         if (Utilities.isStringEmpty(type, false)) {
            if (selected) {
               UIManager.getInstance().setComponentSelectedStyle(name, style);
            } else {
               UIManager.getInstance().setComponentStyle(name, style);
            }
         } else {
            // Custom states are stored under name + "." + type + "#", for example "Title.dis#".
            UIManager.getInstance().setComponentStyle(name + "." + type + "#", style);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds LabelButton theme props for four states.
    */
   protected static void processComponentTransparentStyle(String name, Hashtable themeProps) {
      processComponentTransparentStyle(name, true, null, themeProps);
      processComponentTransparentStyle(name, false, null, themeProps);
      processComponentTransparentStyle(name, true, "press", themeProps);
      processComponentTransparentStyle(name, true, "dis", themeProps);
   }

   /**
    * Makes the style derive from Label (from "Label" for the unselected state and from
    * "Label.sel#" for selected) and copies Button's alignment, decoration, font and foreground
    * colour. It writes zero transparency, background type 0 and an empty border. A state with no
    * Button style is skipped.
    */
   protected static void processComponentTransparentStyle(String name, boolean selected, String type, Hashtable themeProps) {
      if (themeProps == null) {
         return;
      }

      Style buttonStyle = getComponentStyle("Button", selected, type);
      if (buttonStyle == null) {
         return;
      }

      name = name + ".";
      String styleType = getComponentStyleType(selected, type);
      themeProps.put(name + styleType + "derive", "Label" + (Utilities.isStringEmpty(styleType, false) ? "" : "." + styleType));
      themeProps.put(name + styleType + "align", new Integer(buttonStyle.getAlignment()));
      themeProps.put(name + styleType + "textDecoration", new Integer(buttonStyle.getTextDecoration()));
      themeProps.put(name + styleType + "font", buttonStyle.getFont());
      themeProps.put(name + styleType + "bgType", new Byte((byte)0));
      themeProps.put(name + styleType + "transparency", "0");
      // The colour is written as a hex string, for example 0xff0000 becomes "ff0000".
      themeProps.put(name + styleType + "fgColor", Integer.toString(buttonStyle.getFgColor(), 16));
      themeProps.put(name + styleType + "border", Border.createEmpty());
   }

   /**
    * Joins the values with commas, for example {0, 0, 0, 5} gives "0.0,0.0,0.0,5.0". An empty
    * array gives "".
    */
   private static String fromFloatArray(float[] values) {
      StringBuilder builder = new StringBuilder();
      int length = values.length;
      boolean first = true;

      for(int i = 0; i < length; ++i) {
         if (!first) {
            builder.append(",");
         }

         builder.append(values[i]);
         first = false;
      }

      return builder.toString();
   }

   /**
    * Writes padding and transparency props for the given UIID in four states.
    */
   protected static void processDefaultButtonStylePadding(String name, boolean west, Hashtable themeProps) {
      processDefaultButtonStylePadding(name, west, true, null, themeProps);
      processDefaultButtonStylePadding(name, west, false, null, themeProps);
      processDefaultButtonStylePadding(name, west, true, "press", themeProps);
      processDefaultButtonStylePadding(name, west, true, "dis", themeProps);
   }

   /**
    * The transparency key is written even when Button has no style. Padding always comes from
    * Button's unselected style, whatever the state.
    */
   protected static void processDefaultButtonStylePadding(String name, boolean west, boolean selected, String type, Hashtable themeProps) {
      if (themeProps == null) {
         return;
      }

      name = name + ".";
      String styleType = getComponentStyleType(selected, type);
      themeProps.put(name + styleType + "transparency", "0");
      Style buttonStyle = getComponentStyle("Button", false, null);
      if (buttonStyle == null) {
         return;
      }

      float[] padding = new float[4];
      byte[] paddingUnit = buttonStyle.getPaddingUnit();

      for(int i = 0; i < 4; ++i) {
         padding[i] = 0.0F;
      }

      // West copies Button's padding at side 1 into slot 3, and East copies side 3 into slot 1.
      // The other slots stay zero, so a West value of 2 gives "0.0,0.0,0.0,2.0".
      int index = west ? 3 : 1;
      int side = west ? 1 : 3;

      padding[index] = buttonStyle.getPaddingValue(false, side);
      themeProps.put(name + styleType + "padding", fromFloatArray(padding));
      // Button's padding units are copied only when at least four are present.
      if (paddingUnit != null && paddingUnit.length >= 4) {
         themeProps.put(name + styleType + "padUnit", paddingUnit);
      }
   }

   protected static void processDefaultButtonIconStyle(Hashtable themeProps) {
      processDefaultButtonIconStyle(true, null, themeProps);
      processDefaultButtonIconStyle(false, null, themeProps);
      processDefaultButtonIconStyle(true, "press", themeProps);
      processDefaultButtonIconStyle(true, "dis", themeProps);
   }

   /**
    * Writes transparency and, when a native font is found, an enlarged font for DefaultButtonIcon
    * in one state. The font is always taken from Button's unselected style.
    */
   protected static void processDefaultButtonIconStyle(boolean selected, String type, Hashtable themeProps) {
      if (themeProps == null) {
         return;
      }

      String styleType = getComponentStyleType(selected, type);
      themeProps.put("DefaultButtonIcon." + styleType + "transparency", "0");
      Font font = null;
      Style buttonStyle = getComponentStyle("Button", false, null);
      if (buttonStyle == null) {
         return;
      }

      // Fallback order: Button font, then the default font, then a cached plain medium system
      // font; with none native, no font key is written.
      Font candidate = buttonStyle.getFont();
      if (!isNativeFont(candidate)) {
         candidate = Font.getDefaultFont();
         if (!isNativeFont(candidate)) {
            if (defaultSystemFont == null) {
               defaultSystemFont = Font.createSystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            }

            candidate = defaultSystemFont;
            if (isNativeFont(candidate)) {
               font = candidate;
            }
         } else {
            font = candidate;
         }
      } else {
         font = candidate;
      }

      if (font != null) {
         // The icon font is derived at the base font's height plus 5, for example height 20 gives
         // 25, with plain weight.
         themeProps.put("DefaultButtonIcon." + styleType + "font", font.derive(font.getHeight() + 5, Font.STYLE_PLAIN));
      }

   }

   /**
    * Installs the native theme with extra LabelButton and DefaultButton props. It returns false,
    * and changes nothing but the Android property, when no native theme exists. An empty name
    * falls back to the theme name saved in Preferences.
    */
   public static boolean setTheme(String themeName) {
      if (Utilities.isStringEmpty(themeName, false)) {
         themeName = Preferences.getInstance().getThemeName();
      }

      int platform = PlatformUtilities.getPlatform();
      int commandBehavior = Display.COMMAND_BEHAVIOR_DEFAULT;
      if (platform == Application.PLATFORM_OS_ANDROID) {
         String holoLight;
         if (Comparator.compare(themeName, "THEME_FORM_LIGHT") != 1) {
            holoLight = "true";
         } else {
            holoLight = "false";
         }

         // Set before installNativeTheme runs, so the property is already in place when the theme
         // is installed.
         Display.getInstance().setProperty("and.hololight", holoLight);
      }

      if (!Display.getInstance().hasNativeTheme()) {
         return false;
      } else {
         Display.getInstance().installNativeTheme();
         if (PlatformUtilities.getPlatform() != Application.PLATFORM_OS_ANDROID) {
            commandBehavior = Display.COMMAND_BEHAVIOR_DEFAULT;
         } else {
            // On Android the stored name follows the theme actually installed, not the one
            // asked for.
            if (Comparator.compare(UIManager.getInstance().getThemeName(), "ics_light") == 1) {
               themeName = "THEME_FORM_LIGHT";
            } else {
               themeName = "THEME_FORM_DARK";
            }

            Preferences.getInstance().setThemeName(themeName, false);
            // Left at COMMAND_BEHAVIOR_DEFAULT, the command behavior stays unchanged; only
            // Android sets a new one, after the theme props.
            commandBehavior = Display.COMMAND_BEHAVIOR_BUTTON_BAR;
         }

         // Disables the third soft button before the props are added. On Android this is done
         // again after them.
         Display.getInstance().setThirdSoftButton(false);
         Hashtable themeProps = new Hashtable();
         processComponentTransparentStyle("LabelButton", themeProps);
         processDefaultButtonStylePadding("DefaultButtonWest", true, themeProps);
         processDefaultButtonStylePadding("DefaultButtonEast", false, themeProps);
         processDefaultButtonIconStyle(themeProps);
         // Written every time, so the props table is never empty when it is checked below.
         themeProps.put("@commandAsIconBool", "false");
         if (!themeProps.isEmpty()) {
            UIManager.getInstance().addThemeProps(themeProps);
         }

         if (PlatformUtilities.getPlatform() == Application.PLATFORM_OS_ANDROID) {
            Display.getInstance().setThirdSoftButton(false);
         }

         // The title copy is taken again from the newly installed theme.
         storeComponentStyles("Title");
         if (commandBehavior != Display.COMMAND_BEHAVIOR_DEFAULT) {
            Display.getInstance().setCommandBehavior(commandBehavior);
         }

         return true;
      }
   }

   public static boolean isMainThread() {
      // Also true before Display is initialized, and while this thread's runOnMainThread is inside
      // callSerially.
      return Display.getInstance().isEdt() || !Display.isInitialized() || Boolean.TRUE.equals(isCallSeriallyInProgress.get());
   }

   /**
    * Queues the runnable through callSerially and returns true once it is queued; the runnable may
    * not have run yet. A null runnable returns false and queues nothing.
    */
   public static boolean runOnMainThread(Runnable runnable) {
      if (runnable == null) {
         return false;
      } else {
         // The flag is this thread's own and spans only the callSerially call, not the later run of
         // the runnable.
         isCallSeriallyInProgress.set(true);
         Display.getInstance().callSerially(runnable);
         isCallSeriallyInProgress.set(false);
         return true;
      }
   }

   /**
    * Always false.
    */
   public static boolean hasButtonBar() {
      return false;
   }

   /**
    * Change kinds as distinct bits, so they can be OR-ed, for example ADDED | UPDATED is 3.
    */
   public class DataListMode {
      protected static final int ADDED = 2;
      protected static final int DELETED = 4;
      protected static final int UPDATED = 1;
   }
}
