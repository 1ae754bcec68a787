/*
 * Subclasses answer only getInjectableReference. The rest makes annotated types through
 * AnnotatedDef and injection points for fields and for constructor or method parameters. Each
 * point reports the element's base type, its qualifier annotations, its Java member, @Delegate
 * presence and transience, and has no bean.
 */
package mirevel.cdi.inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Set;

import javax.decorator.Delegate;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.AnnotatedField;
import javax.enterprise.inject.spi.AnnotatedParameter;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Qualifier;

import mirevel.util.AnnotationExtensions;

/**
 * The models and injection points that BeanManagerExtensions works with; a concrete manager
 * answers the references.
 */
public abstract class AbstractBeanManager {

	/**
	 * Null for null, which ends a walk up the superclasses.
	 */
	public <T> AnnotatedType<T> getAnnotatedType(Class<T> cls) {
		return cls == null ? null : AnnotatedDef.createAnnotatedType(cls);
	}

	public InjectionPoint createInjectionPoint(AnnotatedField<?> field) {
		// Transience comes from the field's own transient modifier.
		return createInjectionPoint(field, field.getJavaMember(), Modifier.isTransient(field.getJavaMember().getModifiers()));
	}

	public InjectionPoint createInjectionPoint(AnnotatedParameter<?> parameter) {
		// The member is the constructor or method that declares the parameter, and a parameter is
		// never transient.
		return createInjectionPoint(parameter, parameter.getDeclaringCallable().getJavaMember(), false);
	}

	public abstract Object getInjectableReference(InjectionPoint point, CreationalContext<?> context);

	private InjectionPoint createInjectionPoint(final Annotated annotated, final Member member, final boolean isTransient) {
		// Computed once, non-transitively: only annotations whose type carries @Qualifier
		// directly, so @Inject and @Delegate are left out.
		final Set<Annotation> qualifiers = AnnotationExtensions.getAnnotatedAnnotations(
				annotated.getAnnotations().toArray(new Annotation[0]), Qualifier.class, false);
		return new InjectionPoint() {
			public Type getType() {
				return annotated.getBaseType();
			}

			public Set<Annotation> getQualifiers() {
				return qualifiers;
			}

			// Always null; these points are built without a Bean.
			public Bean<?> getBean() {
				return null;
			}

			public Member getMember() {
				return member;
			}

			public Annotated getAnnotated() {
				return annotated;
			}

			public boolean isDelegate() {
				// Checked on each call; BeanExample's LoudGreeter.delegate field gives true.
				return annotated.isAnnotationPresent(Delegate.class);
			}

			public boolean isTransient() {
				return isTransient;
			}
		};
	}
}
