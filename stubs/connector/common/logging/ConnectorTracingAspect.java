/*
 * Stand-in for the shared connector library's tracing aspect, as the woven classes call it: one
 * instance and one commons-logging logger per traced class, entry, exit and throw logged at trace
 * level.
 */
package connector.common.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;

public class ConnectorTracingAspect {

	private final String className;
	private Log log;

	private ConnectorTracingAspect(String className) {
		this.className = className;
	}

	public static ConnectorTracingAspect ajc$createAspectInstance(String className) {
		return new ConnectorTracingAspect(className);
	}

	public void initLogger(JoinPoint.StaticPart initJoinPoint) {
		log = LogFactory.getLog(className);
		trace("Initialized", initJoinPoint.getSignature().toShortString());
	}

	public void traceConstructorEntry(JoinPoint point) {
		trace("Entering", point.getSignature().toShortString());
	}

	public void traceConstructorExit(JoinPoint point) {
		trace("Exiting", point.getSignature().toShortString());
	}

	public void traceConstructorThrow(JoinPoint point, Throwable throwable) {
		trace("Throwing " + throwable + " from", point.getSignature().toShortString());
	}

	public void traceMethodEntry(JoinPoint point) {
		trace("Entering", point.getSignature().toShortString());
	}

	public void traceMethodThrow(JoinPoint point, Throwable throwable) {
		trace("Throwing " + throwable + " from", point.getSignature().toShortString());
	}

	private void trace(String what, String signature) {
		if (log.isTraceEnabled()) {
			log.trace(what + " " + signature);
		}
	}
}
