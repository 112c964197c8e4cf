/*
 * Unchecked exception with static factory methods that return script-style error messages; callers
 * throw what the factories return. Four factories put the given property name into the message,
 * and unspecifiedError and notEnoughData end their text with CRLF. No factory throws by itself.
 */
package com.quavovel.parser.dom;

public class DomException extends RuntimeException {
  /**
   * Takes the message as given; ShockwaveFlash.GetVariable calls this constructor directly with an
   * empty string.
   */
  public DomException(String msg) {
    super(msg);
  }
  
  public static DomException invalidArgument() {
		return new DomException("Invalid argument.");
	}

  public static DomException invalidProcedureOrArgument() {
		return new DomException("Invalid procedure call or argument");
	}
  
  public static DomException commandNotSupported() {
		return new DomException("This command is not supported.");
	}
  
  public static DomException actionUnsupported() {
		return new DomException("Object doesn't support this action");
	}
  
  public static DomException propertyOrMethodUnsupported() {
		return new DomException("Object doesn't support this property or method");
	}
  
  public static DomException invalidPropertyValue(String prop) {
		return new DomException("Could not set the " + prop + " property. Invalid property value. Enter a value greater than zero");
	}

  public static DomException invalidPropertyGetCommand(String prop) {
		return new DomException("Could not get the " + prop + " property. This command is not supported.");
	}

  public static DomException invalidPropertyGetArgument(String prop) {
		return new DomException("Could not get the " + prop + " property. Invalid argument.");
	}
  
  public static DomException unspecifiedError() {
		return new DomException("Unspecified error\r\n");
	}
  
  public static DomException notEnoughData() {
		return new DomException("The data necessary to complete this operation is not yet available.\r\n");
	}
  
  public static DomException permissionDenied() {
		return new DomException("Permission denied");
	}

}
