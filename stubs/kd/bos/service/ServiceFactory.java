// Stand-in for the host platform's service factory: for an interface a.b.IFoo, a new a.b.Foo.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        String name = type.getPackage().getName() + "." + type.getSimpleName().substring(1);
        try {
            return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service implementation " + name, e);
        }
    }
}
