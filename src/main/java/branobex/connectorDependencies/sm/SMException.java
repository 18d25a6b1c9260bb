/*
 * A checked exception that carries only a message. Each construction reports its entry and exit to
 * a static ConnectorTracingAspect. The static initializer creates that aspect together with the
 * join-point descriptors the constructor uses.
 */
package branobex.connectorDependencies.sm;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SMException extends Exception {
    private static transient ConnectorTracingAspect aspectInstance;
    private static JoinPoint.StaticPart constructionJoinPoint;
    private static JoinPoint.StaticPart initJoinPoint;

    public SMException(String message) {
        super(message);
        // Built from the static part and the message, so the trace records the constructor
        // argument.
        JoinPoint point = Factory.makeJP(constructionJoinPoint, this, this, message);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable throwable) {
            // A failure while tracing is reported as a throw and then rethrown unchanged.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, throwable);
            throw throwable;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("SMException.java", SMException.class);
        constructionJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connectorDependencies.sm.SMException", "java.lang.String", "message", ""), 6);
        initJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connectorDependencies.sm.SMException"), 0);
    }

    static {
        // The join points must exist before the aspect is created, so that initLogger receives a
        // set static part.
        initJoinPoints();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connectorDependencies.sm.SMException");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initJoinPoint);
    }
}
