package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oraclebase.BaseLocalMessages;

/**
 * Codes in this class run from 7001 to 7058 with no gaps and no repeats, so a new code should take
 * 7059 to keep every value unique.
 */
public class OracleLocalMessages extends BaseLocalMessages
{
  private static String footprint = "$Revision:   3.32.1.2  $";
  /**
   * These are compile-time constants, so javac copies their values into each class that uses them;
   * renumbering one means recompiling those classes, or they keep the old number.
   */
  static final public int CANNOT_CLOSE_SOCKET = 7001;
  static final public int NET8_PROTOCOL_ERROR = 7002;
  static final public int NET8_PWDENCRYPTION_ERROR = 7003;
  static final public int OPERATION_CANCELLED = 7004;
  /**
   * Warnings share the numbering with errors, so the number alone does not tell a warning from an
   * error.
   */
  static final public int WRN_FRACTIONAL_TRUNCATION = 7005;
  static final public int ERR_MAX_ONE_LONGTYPE_PARAM = 7006;        // max 1 long type param permitted
  static final public int ERR_PROCEDURECALLPARSINGFAILURE = 7007;
  static final public int ERR_BFILE_IS_READONLY = 7008;
  static final public int ERR_TIL_NOT_SUPPORTED = 7009;            // TIL is not supported
  static final public int ERR_LONGPARAM_IN_COMPLEX_SQL = 7010;   // setParam of LONG/LONGRAW not supported for this statement type
  static final public int ERR_BAD_PARAMS_FOR_STORED_PROC_CALL = 7011;
  static final public int ERR_SERVERNAME_REQUIRED = 7012;

  // XA error codes start at 7013
  static final public int ERR_XA_GENERIC_ERROR = 7013;
  static final public int ERR_XA_INVALID_XA_FLAG = 7014;
  static final public int ERR_XA_INVALID_XID = 7015;
  static final public int ERR_XA_NOT_SUPPORTED_FOR_SERVER_VERSION = 7016;
  static final public int ERR_XA_CANT_PREPARE_BEFORE_END = 7017;
  /**
   * The XA codes end here at 7018, and 7019 is already taken, so a new XA code cannot sit next to
   * these.
   */
  static final public int ERR_XA_INVALID_TIMEOUT_VALUE = 7018;

  /**
   * User name was converted to uppercase
   */
  static final public int WRN_USERNAME_WAS_UPPERCASED = 7019;

  /**
   *  Server type invalid
   */
  static final public int ERR_INVALID_SERVERTYPE = 7020;

  static final public int UNABLE_TO_PARSE_TNSNAMES_FILE = 7021;
  static final public int TNS_NAMES_ACCESS_ERROR = 7022;
  static final public int SERVER_NAME_NOT_FOUND = 7023;
  static final public int NO_TCP_ADDRESS_FOUND = 7024;
  static final public int ERR_MISSING_CONN_INFO = 7025;
  static final public int ERR_CONFLICTING_CONN_INFO = 7026;

  /**
   * The connection-refused codes are split: 7027 to 7029 here and 7034 further down, so a range
   * check over 7027 to 7029 misses the bad-service-name case.
   */
  static final public int ERR_CONNECTION_REFUSED_GENERIC = 7027;
  static final public int ERR_CONNECTION_REFUSED_BAD_SID = 7028;
  static final public int ERR_CONNECTION_REFUSED_NO_SUITABLE_HANDLER = 7029;
  /**
   * Overflow and underflow are adjacent codes, 7030 and 7031; keep them paired if either moves.
   */
  static final public int ERR_NUMERIC_OVERFLOW = 7030;
  static final public int ERR_NUMERIC_UNDERFLOW = 7031;
  /**
   * Invalid code page override specified
   */
  static final public int ERR_INVALID_CODE_PAGE_OVERRIDE = 7032;
  /**
   * Failed to create Transliterator
   */
  static final public int ERR_FAILED_TO_CREATE_TRANSLITERATOR = 7033;

  /**
   * Connection refused because the service name is invalid.
   */
  static final public int ERR_CONNECTION_REFUSED_BAD_SERVICENAME = 7034;

  /**
   * Authentication method is not supported by the server.
   */
  static final public int AUTHENTICATION_METHOD_ERROR = 7035;

  /**
   * Server returned invalid security token data.
   */
  static final public int SECURITY_TOKEN_INVALID = 7036;

  /**
   * Type4 authentication is not supported.
   */
  static final public int TYPE4_AUTH_NOT_SUPPORTED = 7037;

  /**
   * Server needs OS-based authentication, which is not supported.
   */
  static final public int OS_AUTH_NOT_SUPPORTED = 7038;

  /**
   * Server returned an authentication method that is not defined.
   */
  static final public int UNKNOWN_AUTH_TYPE = 7039;

  /**
   * Host/port redirection returned when connecting.
   */
  static final public int ERR_HOST_PORT_REDIRECTION = 7040;

  /**
   * Warning that OALL8 is used for UTF8.
   */
  static final public int WRN_USING_OALL8_FOR_UTF8 = 7041;

  /**
   * Server does not support INTERVALYM data
   */
  static final public int ERR_INTERVALYM_NOT_SUPPORTED = 7042;

  /**
   * A TZ name could not be mapped to a Java equivalent
   */
  static final public int WRN_CANNOT_DETERMINE_TIMEZONE = 7043;

  /**
   * Driver cannot parse encoded ticket received from server
   */
  static final public int ERR_CANNOT_PARSE_ENCODED_TICKET = 7044;

  /**
   * Missing required Kerberos info.
   */
  static final public int ERR_MISSING_REQUIRED_KERBEROS_INFO = 7045;

  /**
   * Error generating checksum during Kerberos login
   */
  static final public int ERR_GENERATING_CHECKSUM_FOR_KERBEROS = 7046;

  /**
   * Driver is unable to encrypt data
   */
  static final public int ERR_ENCRYPTING_DATA_FOR_KERBEROS = 7047;

  /**
   * Server error during Kerberos operation
   */
  static final public int ERR_SERVER_ERROR_FOR_KERBEROS = 7048;

  /**
   * Too few / too many out values for procedure.
   */
  static final public int ERR_UNEXPECTED_NUM_OUT_VALUES = 7049;

  /**
   * Kerberos authentication is not supported.
   */
  static final public int KERB_AUTH_NOT_SUPPORTED = 7050;

  /**
   * Column datatype is not supported by the driver.
   */
  static final public int ERR_UNSUPPORTED_COLUMN_TYPE = 7051;

  /**
   * Statement cannot be re-used because it has been marked invalid due to a reauthentication on a
   * connection.
   *
   */

  public static final int ERR_STMT_INVALID_DUE_TO_REAUTH = 7052;

  /**
   * The new password cannot be used with the current authentication method
   *
   */

  public static final int ERR_NEWPWD_INVALID_FOR_AUTHENTICATION_METHOD = 7053;

  /**
   * Warning that the new password is the same as the current password
   *
   */

  public static final int WRN_NEWPWD_EQUALS_CONNPWD = 7054;

  /**
   * Bulk load failed
   *
   */
  static final public int ERR_BULKLOAD_FAILED = 7055;

  /**
   * Warning indicating that bulk load failed
   *
   */
  static final public int WRN_BULKLOAD_FAILED_DOWNGRADE = 7056;

  /**
   * Bulk load failed because there are still unfinished bulk loads
   *
   */
  static final public int ERR_UNFINISHED_BULK_LOADS = 7057;

  /**
   * Instances are running in restricted mode
   *
   */
  static final public int ERR_INSTANCES_IN_RESTRICTED_MODE = 7058;



}
