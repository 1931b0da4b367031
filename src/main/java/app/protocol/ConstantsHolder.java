/*
 * Lets implementing types reach the single shared ProtocolConstants instance through one field.
 */
package app.protocol;

public interface ConstantsHolder {
  ProtocolConstants constants = ProtocolConstants.instance;
}
