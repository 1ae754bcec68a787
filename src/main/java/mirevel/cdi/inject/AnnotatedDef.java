/*
 * Builds reflection-backed implementations of the CDI Annotated model for one class.
 * createAnnotatedType wraps a Class in an AnnotatedTypeImpl, whose constructor eagerly wraps the
 * class's public constructors, public methods and public fields, and each constructor or method in
 * turn wraps its parameters by index. AnnotatedBase holds the three values every node shares: a
 * base type, a type closure from BeanManagerExtensions.getTypeClosure, and a set of annotations.
 * Subclass constructors assign these package-private fields directly. Members keep a back
 * reference to their declaring type, and parameters keep one to their callable, so the graph can
 * be walked in both directions.
 */
package mirevel.cdi.inject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.AnnotatedCallable;
import javax.enterprise.inject.spi.AnnotatedConstructor;
import javax.enterprise.inject.spi.AnnotatedField;
import javax.enterprise.inject.spi.AnnotatedMember;
import javax.enterprise.inject.spi.AnnotatedMethod;
import javax.enterprise.inject.spi.AnnotatedParameter;
import javax.enterprise.inject.spi.AnnotatedType;

/**
 * Annotated*实现
 * 
 */
public class AnnotatedDef {
	
	/** 对应 {@link AnnotatedConstructor} */
	static class AnnotatedConstructorImpl<T> extends AnnotatedCallableImpl<T> implements AnnotatedConstructor<T>{

		public AnnotatedConstructorImpl(AnnotatedType<T> type, Constructor<T> ctr) {
			declaringType = type;
			javaMember = ctr;
			// A constructor produces an instance of its declaring class, so it reuses that type's
			// base type and closure instead of computing its own; both must already be set on the
			// declaring type when this runs.
			baseType = type.getBaseType();
			typeClosure = type.getTypeClosure();
			// Annotations are copied into a hash set, so getAnnotation scans them in no fixed
			// order.
			annotations = Sets.newHashSet(ctr.getAnnotations());
			parameters = Lists.newArrayList();
			// Parameters take their types from getParameterTypes, which are erased classes, so a
			// List<String> parameter gets List as its base type; position i pairs each type with
			// the annotation array at the same index.
			for (int i = 0; i < ctr.getParameterTypes().length; i++) {
				parameters.add(new AnnotatedParameterImpl<T>(this, i, ctr.getParameterTypes()[i], ctr.getParameterAnnotations()[i]));
			}
		}
	
		/**
		 * The cast is unchecked because javaMember is stored as a plain Member.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Constructor<T> getJavaMember() {
			return (Constructor<T>)javaMember;
		}

	}
	
	/** 对应 {@link AnnotatedField} */
	static class AnnotatedFieldImpl<T> extends AnnotatedMemberImpl<T> implements AnnotatedField<T> {

		public AnnotatedFieldImpl(AnnotatedType<T> type, Field field) {
			declaringType = type;
			javaMember = field;
			// The generic type keeps any type arguments, and getTypeClosure then adds the raw
			// type, so a List<String> field's closure contains both List<String> and List.
			baseType = field.getGenericType();
			typeClosure = BeanManagerExtensions.getTypeClosure(baseType);
			annotations = Sets.newHashSet(field.getAnnotations());
		}

		@Override
		public Field getJavaMember() {
			return (Field) this.javaMember;
		}

	}


	/** 对应 {@link AnnotatedMethod} */
	static class AnnotatedMethodImpl<T> extends AnnotatedCallableImpl<T> implements AnnotatedMethod<T> {
		
		public AnnotatedMethodImpl(AnnotatedType<T> type, Method method) {
			declaringType = type;
			javaMember = method;
			// For a void method the base type is void.class, whose closure is just void.class
			// itself because it has no superclass or interfaces.
			baseType = method.getGenericReturnType();
			typeClosure = BeanManagerExtensions.getTypeClosure(baseType);
			annotations = Sets.newHashSet(method.getAnnotations());
			parameters = Lists.newArrayList();
			for (int i = 0; i < method.getParameterTypes().length; i++) {
				parameters.add(new AnnotatedParameterImpl<T>(this, i, method.getParameterTypes()[i], method.getParameterAnnotations()[i]));
			}
		}
	
		@Override
		public Method getJavaMember() {
			return (Method)javaMember;
		}
	}

	/** 对应 {@link Annotated} */
	static class AnnotatedBase implements Annotated {
		/**
		 * These three fields stay null until a subclass constructor assigns them, and every getter
		 * returns them as stored.
		 */
		Type baseType;
		Set<Type> typeClosure;
		Set<Annotation> annotations;
		
		@Override
		public Type getBaseType() {
			return baseType;
		}
	
		@Override
		public Set<Type> getTypeClosure() {
			return typeClosure;
		}
	
		@SuppressWarnings("unchecked")
		@Override
		public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
			// The match uses the identity of the annotation type and returns the first hit, or
			// null when no annotation of that type is present.
			for (Annotation a : annotations) {
				if(a.annotationType() == annotationType)
					return (T) a;
			}
			return null;
		}
	
		@Override
		public Set<Annotation> getAnnotations() {
			return annotations;
		}
	
		@Override
		public boolean isAnnotationPresent(Class<? extends Annotation> annotationType) {
			return getAnnotation(annotationType)!= null;
		}
	}

	/** 对应 {@link AnnotatedType} */
	static class AnnotatedTypeImpl<T> extends AnnotatedBase implements AnnotatedType<T> {
		Class<T> javaClass;
		Set<AnnotatedConstructor<T>> constructors;
		Set<AnnotatedMethod<? super T>> methods;
		Set<AnnotatedField<? super T>> fields;

		/**
		 * The suppression covers the cast below, since Class.getConstructors returns
		 * Constructor<?>[] and not Constructor<T>[].
		 */
		@SuppressWarnings("unchecked")
		public AnnotatedTypeImpl(Class<T> clazz) {
			// The base type and closure are assigned before the constructor loop because
			// AnnotatedConstructorImpl reads them from this object; if the order were reversed,
			// each constructor would see null for both.
			baseType = clazz;
			typeClosure = BeanManagerExtensions.getTypeClosure(clazz);
			annotations = Sets.newHashSet(clazz.getAnnotations());
			javaClass = clazz;
			
			constructors = Sets.newHashSet();
			for(Constructor<?> ctr : clazz.getConstructors()){
				constructors.add(new AnnotatedConstructorImpl<T>(this, (Constructor<T>) ctr));
			}
			
			methods = Sets.newHashSet();
			// Class.getMethods also returns inherited public methods, including those of Object,
			// so a method's declaring class may differ from javaClass; the injectors in
			// BeanManagerExtensions filter on that.
			for(Method m :clazz.getMethods()){
				methods.add(new AnnotatedMethodImpl<T>(this, m));
			}

			fields = Sets.newHashSet();
			for(Field f : clazz.getFields()){
				fields.add(new AnnotatedFieldImpl<T>(this, f));
			}
		}

		@Override
		public Class<T> getJavaClass() {
			return javaClass;
		}

		@Override
		public Set<AnnotatedConstructor<T>> getConstructors() {
			return constructors;
		}

		@Override
		public Set<AnnotatedMethod<? super T>> getMethods() {
			return methods;
		}

		@Override
		public Set<AnnotatedField<? super T>> getFields() {
			return fields;
		}
	}

	/** 对应 {@link AnnotatedMember} */
	static class AnnotatedMemberImpl<T> extends AnnotatedBase implements AnnotatedMember<T> {
		AnnotatedType<T> declaringType;
		Member javaMember;

		@Override
		public Member getJavaMember() {
			return javaMember;
		}

		@Override
		public boolean isStatic() {
			// Reads the static modifier from the wrapped constructor, method or field.
			return Modifier.isStatic(javaMember.getModifiers());
		}

		@Override
		public AnnotatedType<T> getDeclaringType() {
			return declaringType;
		}
	}
	
	/** 对应 {@link AnnotatedCallable} */
	static class AnnotatedCallableImpl<T> extends AnnotatedMemberImpl<T> implements AnnotatedCallable<T> {
		List<AnnotatedParameter<T>> parameters;

		@Override
		public List<AnnotatedParameter<T>> getParameters() {
			return parameters;
		}
	}

	/** 对应 {@link AnnotatedParameter} */
	static class AnnotatedParameterImpl<T> extends AnnotatedBase implements AnnotatedParameter<T> {
		/**
		 * A zero-based index into the declaring callable's parameter list.
		 */
		int position;
		AnnotatedCallable<T> declaringCallable;

		public AnnotatedParameterImpl(AnnotatedCallable<T> callable, int index, Type type, Annotation[] annotations) {
			this.declaringCallable = callable;
			this.position = index;
			this.baseType = type;
			this.typeClosure = BeanManagerExtensions.getTypeClosure(type);
			this.annotations = Sets.newHashSet(annotations);
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public AnnotatedCallable<T> getDeclaringCallable() {
			return declaringCallable;
		}
	}

	/** 创建{@link AnnotatedTypeImpl} */  
	static public <T> AnnotatedType<T> createAnnotatedType(Class<T> clazz){
		// Each call builds a new graph, so two calls for the same class return distinct objects.
		return new AnnotatedTypeImpl<T>(clazz);
	}
}
