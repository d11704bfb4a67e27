/*
 * Classifies a fully qualified class name into one category constant by looking at its package,
 * the prefix of its top-level class name and the part after its last '$'. It also maps a nested
 * interface name to the matching name under an "Internal" outer class. Only packages ending in
 * ".wdp" yield generated categories; every other name gets TYPE_CATEGORY_OTHER. The layout variant
 * passed to the constructor decides whether context node and element types count as implementation
 * or interface categories.
 */
package com.sap.tools.webdynpro.smart;

public class WDHelper
{

  /**
   * Of the layout variants, getTypeCategory compares only against CLASS_LAYOUT_NO_INTERFACE, so
   * STANDARD and GENERIC_PROXY classify identically.
   */
  public static final int CLASS_LAYOUT_STANDARD = 0;
  public static final int CLASS_LAYOUT_GENERIC_PROXY = 1;
  public static final int CLASS_LAYOUT_NO_INTERFACE = 2;

  public static final int TYPE_CATEGORY_UNKNOWN = -1;
  /**
   * Generated categories are distinct single bits from 0x0001 up to 0x0400, so they can be
   * combined into a mask; TYPE_CATEGORY_OTHER is 0 and sets no bit.
   */
  public static final int TYPE_CATEGORY_GENERATED_CONTEXT_NODE_IMPL = 0x0001;
  public static final int TYPE_CATEGORY_GENERATED_CONTEXT_NODE_INTF = 0x0002;
  public static final int TYPE_CATEGORY_GENERATED_CONTEXT_ELEMENT_IMPL = 0x0004;
  public static final int TYPE_CATEGORY_GENERATED_CONTEXT_ELEMENT_INTF = 0x0008;
  public static final int TYPE_CATEGORY_GENERATED_EVENTHANDLER_ENUM = 0x0010;
  public static final int TYPE_CATEGORY_GENERATED_CONTROLLER_IMPL = 0x0020;
  public static final int TYPE_CATEGORY_GENERATED_CONTROLLER_INTF = 0x0040;
  public static final int TYPE_CATEGORY_GENERATED_MESSAGES = 0x0080;
  public static final int TYPE_CATEGORY_GENERATED_CONTROLLER_EXT_PROX = 0x0100;
  public static final int TYPE_CATEGORY_GENERATED_OTHER = 0x0200;
  public static final int TYPE_CATEGORY_OTHER = 0;
  public static final int TYPE_CATEGORY_GENERATED_CONTROLLER_EXTERNAL_INTF = 0x400;

  private final int clVariant;

  private final Logging log;

  public WDHelper(final int clVariant, final Logging log)
  {
    this.clVariant = clVariant;
    this.log = log;
  }

  /**
   * Example in the default layout: "p.wdp.IPrivateCompView$IOrdersNode" splits into package
   * "p.wdp", class "IPrivateCompView$IOrdersNode" and short name "IOrdersNode", so the result is
   * the node interface category; with CLASS_LAYOUT_NO_INTERFACE the same name gives the node impl
   * category.
   */
  public int getTypeCategory(final String qualifiedClassName)
  {
    String className = qualifiedClassName;
    String pkgName = "";
    int dotIndex = className.lastIndexOf('.');
    if (dotIndex >= 0)
    {
      pkgName = className.substring(0, dotIndex);
      className = className.substring(dotIndex + 1);
    }
    // Stays null for a top-level class; a null short name is what selects the controller, external
    // interface and message categories below.
    String shortName = null;
    if (className.indexOf('$') >= 0)
    {
      shortName = className.substring(className.lastIndexOf('$') + 1);
    }

    if (pkgName.endsWith(".wdp"))
    { // WD generated class

      if ((className.startsWith("IPrivate") || className.startsWith("IPublic")))
      {
        if ((shortName != null) && shortName.startsWith("I") && shortName.endsWith("Node"))
        {
          // Here the layout decides the category: NO_INTERFACE reports these nested types as impl,
          // any other layout as interface.
          if ((this.clVariant == CLASS_LAYOUT_NO_INTERFACE))
          {
            return TYPE_CATEGORY_GENERATED_CONTEXT_NODE_IMPL;
          }
          else
          {
            return TYPE_CATEGORY_GENERATED_CONTEXT_NODE_INTF;
          }
        }
        else if ((shortName != null) && shortName.startsWith("I") && shortName.endsWith("Element"))
        {
          if ((this.clVariant == CLASS_LAYOUT_NO_INTERFACE))
          {
            return TYPE_CATEGORY_GENERATED_CONTEXT_ELEMENT_IMPL;
          }
          else
          {
            return TYPE_CATEGORY_GENERATED_CONTEXT_ELEMENT_INTF;
          }
        }
        else if ((shortName != null) && shortName.equals("WDActionEventHandler"))
        {
          return TYPE_CATEGORY_GENERATED_EVENTHANDLER_ENUM;
        }
        else if (shortName == null)
        {
          return TYPE_CATEGORY_GENERATED_CONTROLLER_INTF;
        }
        return TYPE_CATEGORY_GENERATED_OTHER;

      }
      else if ((className.startsWith("Internal")))
      {
        // Nested node and element classes of an Internal outer class are impl only outside the
        // no-interface layout; in that layout "InternalCompView$OrdersNode" falls through to
        // TYPE_CATEGORY_GENERATED_OTHER, because its short name is non-null and not "External".
        if ((shortName != null) && shortName.endsWith("Node") && (!(this.clVariant == CLASS_LAYOUT_NO_INTERFACE)))
        {
          return TYPE_CATEGORY_GENERATED_CONTEXT_NODE_IMPL;
        }
        else if ((shortName != null) && shortName.endsWith("Element") && (!(this.clVariant == CLASS_LAYOUT_NO_INTERFACE)))
        {
          return TYPE_CATEGORY_GENERATED_CONTEXT_ELEMENT_IMPL;
        }
        else if ((shortName != null) && shortName.equals("External"))
        {
          return TYPE_CATEGORY_GENERATED_CONTROLLER_EXT_PROX;
        }
        else
        {
          if (shortName == null)
          {
            return TYPE_CATEGORY_GENERATED_CONTROLLER_IMPL;
          }
          else
          {
            return TYPE_CATEGORY_GENERATED_OTHER;
          }
        }
      }
      else if ( className.startsWith("IExternal") )
      {
        if (shortName == null)
          return TYPE_CATEGORY_GENERATED_CONTROLLER_EXTERNAL_INTF;
        else
        {
          this.log.trace("type category unknown for " + qualifiedClassName);
          return TYPE_CATEGORY_GENERATED_OTHER;
        }
      }
      else if (className.startsWith("IMessage"))
      {
        if (shortName == null)
          return TYPE_CATEGORY_GENERATED_MESSAGES;
        else
        {
          this.log.trace("type category unknown for " + qualifiedClassName);
          return TYPE_CATEGORY_GENERATED_OTHER;
        }
      }
      else
      {
        return TYPE_CATEGORY_GENERATED_OTHER;
      }

    }
    return TYPE_CATEGORY_OTHER;
  }

  /**
   * Strips a leading "I" from the nested name and swaps an IPublic or IPrivate outer prefix for
   * "Internal", e.g. "p.wdp.IPublicComp$IOrdersNode" becomes "p.wdp.InternalComp$OrdersNode";
   * other outer names are kept as they are, and names without '$' return null.
   */
  public static String getInternalName(final String implName)
  {
    String className = implName;
    String pkgName = "";
    int dotIndex = className.lastIndexOf('.');
    if (dotIndex >= 0)
    {
      pkgName = className.substring(0, dotIndex);
      className = className.substring(dotIndex + 1);
    }
    String shortName;
    String outerName = className;
    if (className.indexOf('$') >= 0)
    {
      // Splitting at the last '$' keeps any earlier nesting levels inside the outer name.
      outerName = className.substring(0, className.lastIndexOf('$'));
      shortName = className.substring(className.lastIndexOf('$') + 1);
      if (shortName.startsWith("I"))
        shortName = shortName.substring("I".length());
      if (outerName.startsWith("IPublic"))
      {
        outerName = "Internal" + outerName.substring("IPublic".length());
      }
      else if (outerName.startsWith("IPrivate"))
      {
        outerName = "Internal" + outerName.substring("IPrivate".length());
      }
      return pkgName + "." + outerName + "$" + shortName;
    }
    return null;
  }
}
