/*
 * Thin logging handle over java.util.logging. Each level method logs with the wrapped logger's own
 * name as the source class and no source method.
 */
package cn.com.talvevo.new_vstk.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志句柄，基于java.util.logging.
 */
public class JITLog {

    private final Logger logger;

    /**
     * Package-private, so handles come from JITLogFactory.
     */
    JITLog(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        // FINE is below the default INFO threshold of java.util.logging, so debug output stays
        // hidden unless the logging configuration lowers the level.
        logger.logp(Level.FINE, logger.getName(), null, msg);
    }

    public void info(String msg) {
        logger.logp(Level.INFO, logger.getName(), null, msg);
    }

    public void error(String msg) {
        logger.logp(Level.SEVERE, logger.getName(), null, msg);
    }
}
