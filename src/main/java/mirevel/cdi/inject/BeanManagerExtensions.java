/*
 * Turns the annotated model of a class into closures that a bean manager runs: a producer that
 * creates the instance, a list of injectors that fill @Inject fields and call @Inject methods, and
 * optional @PostConstruct and @PreDestroy callbacks. It also provides helpers that compute a type
 * closure and that read scope, @Named name and stereotypes from annotations. Injection points are
 * resolved into values through manager.getInjectableReference only when a closure runs, using the
 * CreationalContext passed in at that time. Checked exceptions raised inside the closures are
 * rethrown unchanged through Exceptions.sneakyThrow, so callers see the original reflective
 * exception type.
 */
package mirevel.cdi.inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.AnnotatedCallable;
import javax.enterprise.inject.spi.AnnotatedConstructor;
import javax.enterprise.inject.spi.AnnotatedField;
import javax.enterprise.inject.spi.AnnotatedMethod;
import javax.enterprise.inject.spi.AnnotatedParameter;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

public class BeanManagerExtensions {
	
	/** 用 parameters 构建 InjectPoint */  
	public static List<InjectionPoint> createInjectionPoints(final AbstractBeanManager manager, AnnotatedCallable callable){  
		// Creates one injection point per parameter, in the order of the callable's parameter
		// list.
		return ListExtensions.<AnnotatedParameter, InjectionPoint>map(callable.getParameters(), new Function1<AnnotatedParameter,InjectionPoint>() {
			public InjectionPoint apply(final AnnotatedParameter p) {
				return manager.createInjectionPoint(p);
			}
		});
	}  
	
	/**
     * 创建 producer 方法，优先选取注释 {@link Inject} 的构造方法
     * 如果没有注释 Inject，就使用无参构造方法
     */  
	public static Function1<CreationalContext, Object> producer(final AbstractBeanManager manager, final AnnotatedType type){  
		// findFirst returns the first constructor marked @Inject in the set's iteration order;
		// when several are marked, which one is picked follows that order.
		final AnnotatedConstructor injectConstructor = (AnnotatedConstructor) IterableExtensions.findFirst(type.getConstructors(), new Function1<AnnotatedConstructor,Boolean>(){
			public Boolean apply(AnnotatedConstructor ac) {
				return ac.isAnnotationPresent(Inject.class);
			}
		});
		
		if(injectConstructor != null){
			final List<InjectionPoint> points = BeanManagerExtensions.createInjectionPoints(manager, injectConstructor);
			return new Function1<CreationalContext, Object>() {
				public Object apply(final CreationalContext context) {
					try {
						Constructor javaCtr = injectConstructor.getJavaMember();
						List<Object> arguments = ListExtensions.map(points, new Function1<InjectionPoint, Object>() {
							public Object apply(final InjectionPoint point) {
								return manager.getInjectableReference(point, context);
							}
						});
						// The arguments are resolved in parameter order and passed positionally,
						// so their order must match the constructor's parameter order; a throwing
						// constructor surfaces as InvocationTargetException.
						return javaCtr.newInstance(arguments.toArray());
					} catch (Exception e) {
						throw Exceptions.sneakyThrow(e);
					}
				}
			};
		}else
		{
			// 使用无参构造方法  
			return new Function1<CreationalContext, Object>() {
				public Object apply(final CreationalContext context) {
					try {
						// Class.newInstance needs an accessible no-argument constructor; if there
						// is none, the resulting exception is rethrown to the caller of the
						// producer.
						return type.getJavaClass().newInstance();
					} catch (Exception e) {
						throw Exceptions.sneakyThrow(e);
					}
				}
			};  
		}
	}  
	
	/** 创建注入表达式 */  
	public static List<Procedure2<? super Object, ? super CreationalContext>> injectors(final AbstractBeanManager manager, final AnnotatedType type){
		// The order of the list is the order of injection: all field injectors, superclass first,
		// then all method injectors, superclass first.
		List<Procedure2<? super Object, ? super CreationalContext>> ret = new ArrayList<Procedure2<? super Object, ? super CreationalContext>>();
    	
    	// 字段注入 
    	fieldsInjector(manager, type, ret);
		
    	// 方法注入
		methodsInjector(manager, type, ret);
		
		return ret;
	}
	
	/** 字段注入 */  
	public static void fieldsInjector(final AbstractBeanManager manager, final AnnotatedType type, List<Procedure2<? super Object, ? super CreationalContext>> ret){  
		// Recursion up the superclass chain stops at the first null type, and this method adds
		// nothing for it.
		if(type == null)
			return; 

		// 父类的
		fieldsInjector(manager, manager.getAnnotatedType(type.getJavaClass().getSuperclass()), ret);

		// 当前类的成员
		for(final AnnotatedField field : (Set<AnnotatedField>) type.getFields()){

			// 注释了 @Inject 的字段 
			if(!field.isAnnotationPresent(Inject.class) || field.getJavaMember().getDeclaringClass() != type.getJavaClass())
				continue;

			// 设置 accessible
			field.getJavaMember().setAccessible(true); 

			// 创建 InjectPoint  
			final InjectionPoint injectionPoint = manager.createInjectionPoint(field);
			// Each field reaching this point carries @Inject and is declared by this exact class.
			// The declaring-class check skips inherited public fields that getFields also reports;
			// the superclass call has already added those, and without the check they would be
			// injected twice.
			ret.add(new Procedure2<Object, CreationalContext>(){
				public void apply(final Object o, final CreationalContext context) {
					try {
						// The reference is looked up on every call, so each instance receives a
						// value resolved against its own creational context.
						field.getJavaMember().set(o, manager.getInjectableReference(injectionPoint, context));
					} catch (Exception e) {
						throw Exceptions.sneakyThrow(e);
					}
				}
			});
		}  
	}  
	
	/** 方法注入 */  
	public static void methodsInjector(final AbstractBeanManager manager, final AnnotatedType type, List<Procedure2<? super Object, ? super CreationalContext>> ret){
		// This follows the same pattern as fieldsInjector: superclass methods come first, and a
		// null type ends the recursion.
		if(type == null)
			return;
		
		// 父类的
		methodsInjector(manager, manager.getAnnotatedType(type.getJavaClass().getSuperclass()), ret);
		
		// 当前类的
		for(final AnnotatedMethod method : (Set<AnnotatedMethod>) type.getMethods()){
			// 注释了 @Inject 的方法
			if(!method.isAnnotationPresent(Inject.class) || method.getJavaMember().getDeclaringClass() != type.getJavaClass())
				continue;

			// Making the method accessible lets invoke succeed even when the method or its class
			// is not public.
			method.getJavaMember().setAccessible(true);

			// Only @Inject methods declared by this class pass the filter above, so an inherited
			// method is handled once, at the level that declares it.
			final List<InjectionPoint> points = BeanManagerExtensions.createInjectionPoints(manager, method);
			ret.add(new Procedure2<Object, CreationalContext>() {
				@Override
				public void apply(final Object o, final CreationalContext context) {
					try {
						final Method javaMethod = method.getJavaMember();
						List<Object> params = ListExtensions.map(points, new Function1<InjectionPoint, Object>() {
							@Override
							public Object apply(final InjectionPoint point) {
								return manager.getInjectableReference(point, context);
							}
						});
						// The arguments are passed in parameter order, and any return value of the
						// method is discarded.
						javaMethod.invoke(o, params.toArray());
					} catch (Exception e) {
						throw Exceptions.sneakyThrow(e);
					}
				}
			});
		}
	}  
	
	/** @return post construct 方法 */  
	public static Procedure1<Object> postConstructor(final AnnotatedType type){
		// Only the first @PostConstruct method found is used, and it is invoked with no arguments.
		// A null return means there is none, so callers must check before applying it.
		final AnnotatedMethod postConstructMethod = (AnnotatedMethod) IterableExtensions.findFirst(type.getMethods(),new Function1<AnnotatedMethod,Boolean>(){
			public Boolean apply(AnnotatedMethod am) {
				return am.isAnnotationPresent(PostConstruct.class);
			}
		});
		
		if(postConstructMethod != null)
			return new Procedure1<Object>(){
				@Override
				public void apply(final Object o) {
					try {
						postConstructMethod.getJavaMember().invoke(o);
					} catch (Exception e) {
						throw Exceptions.sneakyThrow(e);
					} 
				}
			};
		else
			return null;
	}
	
	/** @return pre destroy method */
	public static Procedure1<Object> preDestroyer(final AnnotatedType type) {
		// Like postConstructor, this picks the first @PreDestroy method, invokes it with no
		// arguments, and returns null when there is none.
		final AnnotatedMethod preDestroyMethod = (AnnotatedMethod) IterableExtensions.findFirst(type.getMethods(), new Function1<AnnotatedMethod,Boolean>(){
			public Boolean apply(AnnotatedMethod am) {
				return am.isAnnotationPresent(PreDestroy.class);
			}
		});
		
		if(preDestroyMethod != null)
			return new Procedure1<Object>() {
				@Override
				public void apply(final Object o) {
					try {
						preDestroyMethod.getJavaMember().invoke(o);
					} catch (Exception e) {
						throw Exceptions.sneakyThrow(e);
					}
				}
			};
		else
			return null;
	} 
	
	/**
     * 收集类型闭包：类型本身、父类、接口以及泛型的原始类型
     */  
	public static Set<Type> getTypeClosure(Type type) {
		// The set is filled in place by the recursive overload. For List<String>, it gathers
		// List<String>, then raw List, then List's generic interface Collection<E> with raw
		// Collection, and so on up the hierarchy.
		Set<Type> ret = new HashSet<Type>();
		getTypeClosure(type, ret);
		return ret;
	}
	
	public static void getTypeClosure(Type type, Set<Type> ret) {
		// Object and interfaces have no superclass.
		if(type == null)
			return;
		// The type is added before any recursion. Type variables, wildcards and array types are
		// added but not expanded further, and repeated types collapse in the set.
		ret.add(type);
    	boolean cascade = false;

    	/** 继承的父类与接口
    	 */
    	if(!cascade && type instanceof Class<?>){
    		cascade = true;
    		Class<?> clazz = (Class<?>) type;
    		getTypeClosure(clazz.getGenericSuperclass(), ret);
    		for( Type gt : clazz.getGenericInterfaces())
    			getTypeClosure(gt, ret);
    	}
    	
    	/** 泛型
    	 */
    	if(!cascade && type instanceof ParameterizedType){
    		cascade = true;
    		ParameterizedType pt = (ParameterizedType) type;
    		getTypeClosure(pt.getRawType(), ret);
    	}
	}
	
	/** 获得一个类的 Scope */  
	public static Class<? extends Annotation> getScope(final BeanManager manager, Annotated annotated){
		// The first annotation whose type the manager reports as a scope determines the result,
		// following the set's iteration order.
		final Annotation scope = IterableExtensions.findFirst(annotated.getAnnotations(), new Function1<Annotation, Boolean>(){
			public Boolean apply(Annotation a) {
				Class<? extends Annotation> atype = a.annotationType();
				return manager.isScope(atype);
			}
		});
		
		// Without a scope annotation the bean is @Dependent.
		return scope == null ? Dependent.class : scope.annotationType();
	}
	
	/** 获得类的名字   */  
	public static String getName(Annotated annotated){
		// Returns null when @Named is absent, so callers must treat null as no name.
		Named nameAnnotation = annotated.getAnnotation(Named.class);
		return nameAnnotation==null ? null : nameAnnotation.value();
	}
	
	/** 获得注释的 Stereotype */  
	public static Set<Class<? extends Annotation>> getStereotypes(final BeanManager manager, Annotated annotated){
		// Every annotation whose type the manager reports as a stereotype is collected, and the
		// set comes back empty when there are none.
		final Set<Class<? extends Annotation>> stereotypes = CollectionLiterals.newHashSet();  
		IterableExtensions.forEach(annotated.getAnnotations(), new Procedure1<Annotation>() {
			public void apply(Annotation a) {
				Class<? extends Annotation> atype = a.annotationType();
				if(manager.isStereotype(atype)){
					stereotypes.add(a.annotationType());
				}
			}
		});
		
		return stereotypes;
	}  
}
