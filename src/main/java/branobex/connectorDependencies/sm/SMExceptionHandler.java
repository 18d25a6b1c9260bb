/*
 * Translates an exception into a ConnectorException subtype that carries message and suggestion
 * keys, keeping the original as the cause. checkException tests the exception's toString text for
 * fixed phrases and CTS codes in a set order, and the first match decides the type and keys. Every
 * path throws, so a call never returns normally. Tracing goes through a static
 * ConnectorTracingAspect set up in the static initializer before any method runs.
 */
package branobex.connectorDependencies.sm;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

public class SMExceptionHandler {
    private static transient ConnectorTracingAspect aspectInstance;
    private static JoinPoint.StaticPart constructorJoinPoint;
    private static JoinPoint.StaticPart checkExceptionJoinPoint;
    private static JoinPoint.StaticPart initJoinPoint;

    /**
     * Holds no state; the constructor only reports its own entry and exit, since checkException is
     * static.
     */
    public SMExceptionHandler() {
        JoinPoint point = Factory.makeJP(constructorJoinPoint, this, this);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, throwable);
            throw throwable;
        }
    }

    public static void checkException(Exception e) throws ConnectorException {
        // The join point has no target because the method is static; it records only the exception
        // argument.
        JoinPoint point = Factory.makeJP(checkExceptionJoinPoint, null, null, e);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // toString includes the exception's class name as well as its message, so class names
            // such as NumberFormatException can match. A null e throws NullPointerException here,
            // which the catch traces and rethrows.
            String strExp = e.toString();
            // Refused and timed-out connects are tested first, so text holding one of them and a
            // later phrase maps to the connection_refused keys.
            if (!strExp.contains("Connection refused: connect") && !strExp.contains("Connection timed out: connect")) {
                if (strExp.contains("Connection with Connector Gateway broken")) {
                    throw new ConnectionFailedException("err_msg_pe2_connection_broken", "sugg_msg_pe2_connection_broken", e);
                } else if (strExp.contains("Invalid wild card specified")) {
                    throw new InvalidConfigurationException("err_msg_pe2_invalid_wildcard", "sugg_msg_pe2_invalid_wildcard", e);
                } else if (strExp.contains("Please check the host name and port configured")) {
                    throw new InvalidConfigurationException("err_msg_pe2_invalid_host_or_port", "sugg_msg_pe2_invalid_host_or_port", e);
                } else if (strExp.contains("Please check the port configured")) {
                    throw new InvalidConfigurationException("err_msg_pe2_invalid_port", "sugg_msg_pe2_invalid_port", e);
                } else if (!strExp.contains("CTS1329E") && !strExp.contains("CTS1301E") && !strExp.contains("Managed System name is invalid")) {
                    // Any of these four codes maps to
                    // err_msg_pe2_inavlid_administrator_or_password.
                    if (!strExp.contains("CTS1081E") && !strExp.contains("CTS1088E") && !strExp.contains("CTS1091E") && !strExp.contains("CTS1454I")) {
                        if (strExp.contains("host value was null")) {
                            throw new InvalidConfigurationException("err_msg_pe2_empty_host", "sugg_msg_pe2_empty_mandatory_credentials", e);
                        } else if (strExp.contains("port value was null")) {
                            throw new InvalidConfigurationException("err_msg_pe2_empty_port", "sugg_msg_pe2_empty_mandatory_credentials", e);
                        } else if (strExp.contains("MscsName value was null")) {
                            throw new InvalidConfigurationException("err_msg_pe2_empty_mscs_name", "sugg_msg_pe2_empty_mandatory_credentials", e);
                        } else if (strExp.contains("user value was null")) {
                            throw new InvalidConfigurationException("err_msg_pe2_empty_username", "sugg_msg_pe2_empty_mandatory_credentials", e);
                        } else if (strExp.contains("CTS1034S")) {
                            throw new InvalidConfigurationException("err_msg_pe2_empty_password", "sugg_msg_pe2_empty_password", e);
                        } else if (strExp.contains("CTS1374E")) {
                            throw new InvalidConfigurationException("err_msg_pe2_invalid_mscs_type", "sugg_msg_pe2_invalid_mscs_type", e);
                        } else if (strExp.contains("NumberFormatException: For input string:")) {
                            throw new InvalidConfigurationException("err_msg_pe2_invalid_tls_configuration", "sugg_msg_pe2_invalid_tls_configuration", e);
                        } else if (!strExp.contains("SSLHandshakeException: Remote host closed connection during handshake") && !strExp.contains("peer not authenticated")) {
                            if (strExp.contains("CTS1097E")) {
                                throw new InvalidConfigurationException("err_msg_pe2_allow_admin_withput_password_no_error", "sugg_msg_pe2_allow_admin_withput_password_no_error", e);
                            } else if (strExp.contains("CTS1098E")) {
                                throw new InvalidConfigurationException("err_msg_pe2_appl_access", "sugg_msg_pe2_appl_access", e);
                            } else if (strExp.contains("CTS4553I") && strExp.contains("TSS")) {
                                throw new InvalidConfigurationException("err_msg_pe2_tss_user_revoked", "sugg_msg_pe2_tss_user_revoked", e);
                            } else if (strExp.contains("CTS4553I")) {
                                throw new InvalidConfigurationException("err_msg_pe2_user_revoked", "sugg_msg_pe2_user_revoked", e);
                            } else if (strExp.contains("TimeoutException")) {
                                throw new ConnectionFailedException("err_msg_pe2_timeout_exception", "sugg_msg_pe2_timeout_exception", e);
                            } else if (strExp.contains("Missing account identity")) {
                                throw new InvalidConfigurationException("err_msg_pe2_empty_USER_ID", "sugg_msg_pe2_empty_USER_ID", e);
                            } else if (strExp.contains("Invalid value for attribute")) {
                                // Wrapped without keys; text matching nothing above becomes a
                                // plain ConnectorException.
                                throw new InvalidConfigurationException(e);
                            } else {
                                throw new ConnectorException(e);
                            }
                        } else {
                            throw new InvalidConfigurationException("err_msg_pe2_ssl_handshake_exception", "sugg_msg_pe2_invalid_tls_configuration", e);
                        }
                    } else {
                        throw new InvalidConfigurationException("err_msg_pe2_inavlid_administrator_or_password", "sugg_msg_pe2_inavlid_administrator_or_password", e);
                    }
                } else {
                    throw new InvalidConfigurationException("err_msg_pe2_invalid_mscs_name", "sugg_msg_pe2_invalid_mscs_name", e);
                }
            } else {
                throw new ConnectionFailedException("err_msg_pe2_connection_refused", "sugg_msg_pe2_connection_refused", e);
            }
        } catch (Throwable throwable) {
            // Every outcome, including each mapped exception, passes through here, is traced as a
            // throw and is rethrown unchanged.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
            throw throwable;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("SMExceptionHandler.java", SMExceptionHandler.class);
        constructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connectorDependencies.sm.SMExceptionHandler", "", "", ""), 13);
        checkExceptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "checkException", "branobex.connectorDependencies.sm.SMExceptionHandler", "java.lang.Exception", "e", "branobex.connector.ConnectorException", "void"), 22);
        initJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connectorDependencies.sm.SMExceptionHandler"), 0);
    }

    static {
        // Join points are built first so that the aspect's initLogger receives a set static part.
        initJoinPoints();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connectorDependencies.sm.SMExceptionHandler");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initJoinPoint);
    }
}
