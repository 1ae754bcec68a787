/*
 * Two-step lookup: gather an element's interceptor binding annotations, then map a binding set to
 * interceptor classes.
 */
package mirevel.cdi;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Set;

public interface InterceptorResolver {

  Set<Annotation> interceptorBindings(AnnotatedElement element);

  Set<Class> resolve(Set<Annotation> annotations);

}
