/*
 * Creates a new logging handle, named after the class's fully qualified name, on every call.
 */
package cn.com.talvevo.new_vstk.log;

/**
 * 日志句柄工厂.
 */
public class JITLogFactory {

    public static JITLog getLog(Class<?> clazz) {
        return new JITLog(clazz.getName());
    }
}
