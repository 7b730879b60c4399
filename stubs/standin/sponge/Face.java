/*
 * How the stand-in Sponge implementation puts SpongeAPI interfaces over plain objects ("faces"):
 * a call runs the face's public method of the same name and arity; an interface default runs when
 * the face has none. Game objects are runtime subclasses (ByteBuddy) of the stand-in Minecraft
 * classes that also implement the Sponge interface, dispatching the same way to a per-object face.
 */
package standin.sponge;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.MethodGraph;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

public final class Face implements InvocationHandler {
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Class<?>> SUBCLASSES = new ConcurrentHashMap<>();
    public final Object impl;

    private Face(Object impl) {
        this.impl = impl;
    }

    public static <T> T of(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(Face.class.getClassLoader(), new Class<?>[] {type}, new Face(impl)));
    }

    /** The face behind a proxy or game object, or the object itself. */
    public static Object impl(Object o) {
        if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Face f) return f.impl;
        if (o instanceof Faced f && f.face() != null) return f.face().impl;
        return o;
    }

    /** A game object: a subclass of the stand-in class that also implements the Sponge type, dispatching to its face. */
    @SuppressWarnings("unchecked")
    public static <T> T subclass(Class<?> game, Class<?> sponge, Class<?> faceType) {
        Class<?> c = SUBCLASSES.computeIfAbsent(sponge, x -> {
            Class<?> g = game;
            try {
                return new ByteBuddy().with(MethodGraph.Compiler.Default.forJVMHierarchy()).subclass(g).implement(sponge, Faced.class)
                        .name(g == Object.class ? Face.class.getPackageName() + "." + sponge.getSimpleName() + "Impl" : g.getName() + "$Sponge")
                        .defineField("face", Face.class, Visibility.PUBLIC)
                        .method(ElementMatchers.named("face").and(ElementMatchers.takesArguments(0)))
                        .intercept(net.bytebuddy.implementation.FieldAccessor.ofField("face"))
                        .method(ElementMatchers.not(ElementMatchers.isDeclaredBy(Faced.class)).and(ElementMatchers.isAbstract()
                                .or(ElementMatchers.isDefaultMethod().and(m -> has(faceType, m.getName(), m.getParameters().size())))))
                        .intercept(InvocationHandlerAdapter.toField("face"))
                        .make().load(Face.class.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(
                                MethodHandles.privateLookupIn(g == Object.class ? Face.class : g, MethodHandles.lookup()))).getLoaded();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            return (T) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void attach(Object gameObject, Object face) {
        try {
            gameObject.getClass().getField("face").set(gameObject, new Face(face));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Implemented by game objects, giving their face. */
    public interface Faced {
        Face face();
    }

    private static boolean has(Class<?> type, String name, int arity) {
        return find(type, name, arity) != null;
    }

    private static Method find(Class<?> type, String name, int arity) {
        return METHODS.computeIfAbsent(type.getName() + "#" + name + "/" + arity, k -> Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == arity && m.getDeclaringClass() != Object.class)
                .findFirst().map(m -> {
                    m.setAccessible(true);
                    return m;
                })).orElse(null);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        int arity = args == null ? 0 : args.length;
        switch (m.getName() + arity) {
            case "equals1" -> {
                return this.impl.equals(args[0]) || this.impl.equals(impl(args[0]));
            }
            case "hashCode0" -> {
                return this.impl.hashCode();
            }
            case "toString0" -> {
                return this.impl.toString();
            }
            default -> {
            }
        }
        Method own = find(this.impl.getClass(), m.getName(), arity);
        if (own != null) {
            try {
                Object r = own.invoke(this.impl, args);
                return r != this.impl ? r : m.getReturnType().isInstance(proxy) ? proxy : of(m.getReturnType(), r);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (m.isDefault() && proxy instanceof Proxy) return InvocationHandler.invokeDefault(proxy, m, args);
        throw new UnsupportedOperationException(m.getDeclaringClass().getSimpleName() + "." + m.getName() + "/" + arity);
    }
}
