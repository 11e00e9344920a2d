package cn.com.talvevo.new_vstk.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志句柄，基于java.util.logging.
 */
public class JITLog {

    private final Logger logger;

    JITLog(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }
}
