package app.internal.protobuf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Base of generated messages: the unknown fields read with them and the generated method switch. */
public abstract class GeneratedMessage implements EnumMessage {

    public UnknownFieldSet unknownFields;

    /** Generated code answers the numbered operations (4 = new mutable instance). */
    public abstract Object dynamicMethod(int method, Object arg0, Object arg1);

    /** Calls a generated getter; a getter that cannot be called is a programming error. */
    public static Object invokeGetter(Method method, Object object) {
        try {
            return method.invoke(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Couldn't use Java reflection to implement protocol message reflection.", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException("Unexpected exception thrown by generated accessor method.", cause);
        }
    }
}
