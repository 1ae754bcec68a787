/*
 * Keeps a map from each registered interceptor class to the InterceptorBinding annotations
 * AnnotationExtensions finds on it, and answers which interceptors apply to a set of bindings.
 * interceptorBindings gathers bindings from an element, adding those carried by its stereotype
 * annotations; resolve then returns each registered class whose bindings all appear in that set.
 * regist must be called for an interceptor before resolve can return it.
 */
package mirevel.cdi.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Stereotype;
import javax.interceptor.InterceptorBinding;

import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.MapExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

import mirevel.cdi.InterceptorResolver;
import mirevel.util.AnnotationExtensions;

@SuppressWarnings("all")
public class InterceptorRegistry implements InterceptorResolver {
  /**
   * Plain HashMap, not thread-safe, so regist and resolve need outside locking if used from
   * several threads.
   */
  private Map<Class,Set<Annotation>> interceptors = new Functions.Function0<Map<Class,Set<Annotation>>>() {
    public Map<Class,Set<Annotation>> newInterceptorMap() {
      HashMap<Class,Set<Annotation>> _hashMap = new HashMap<Class,Set<Annotation>>();
      return _hashMap;
    }
    public Map<Class,Set<Annotation>> apply() {
      Map<Class,Set<Annotation>> _newInterceptorMap = newInterceptorMap();
      return _newInterceptorMap;
    }
  }.newInterceptorMap();
  
  public InterceptorRegistry regist(final Class cls) {
    final Set<Annotation> bindings = AnnotationExtensions.getAnnotatedAnnotations(cls.getAnnotations(), InterceptorBinding.class, true);
    // Re-registering a class replaces its earlier bindings. If the stored set is empty, resolve
    // returns that class for every query, since containsAll of an empty set is true.
    interceptors.put(cls, bindings);
    return this;
  }
  
  public Set<Annotation> interceptorBindings(final AnnotatedElement element) {
    final Set<Annotation> bindings = AnnotationExtensions.getAnnotatedAnnotations(element.getAnnotations(), InterceptorBinding.class, true);
    // Each stereotype's own annotations are scanned for InterceptorBinding, and the four-argument
    // overload is given bindings as the set to fill, so stereotype bindings merge into the
    // element's direct ones.
    Set<Annotation> _annotatedAnnotations = AnnotationExtensions.getAnnotatedAnnotations(element.getAnnotations(), Stereotype.class, false);
    final Procedures.Procedure1<Annotation> _function = new Procedures.Procedure1<Annotation>() {
      public void addStereotypeBindings(final Annotation anno) {
        Annotation[] _annotations = anno.annotationType().getAnnotations();
        AnnotationExtensions.getAnnotatedAnnotations(_annotations, InterceptorBinding.class, true, bindings);
      }
      public void apply(final Annotation it) {
        addStereotypeBindings(it);
      }
    };
    IterableExtensions.<Annotation>forEach(_annotatedAnnotations, _function);
    return bindings;
  }
  
  public Set<Class> resolve(final Set<Annotation> bindings) {
    final HashSet<Class> matchingClasses = new HashSet<Class>();
    final Procedures.Procedure2<Class,Set<Annotation>> _function = new Procedures.Procedure2<Class,Set<Annotation>>() {
      public void collectMatchingClass(final Class clazz, final Set<Annotation> interceptorBindings) {
        // Subset test: the interceptor applies when each of its bindings is in the query set.
        // Example: query {@A, @B} matches an interceptor bound to {@A} but not one bound to {@A,
        // @C}. Annotations compare by type and member values, so @A(x=1) and @A(x=2) differ.
        boolean _containsAll = bindings.containsAll(interceptorBindings);
        if (_containsAll) {
          matchingClasses.add(clazz);
        }
      }
      public void apply(final Class p1, final Set<Annotation> p2) {
        collectMatchingClass(p1, p2);
      }
    };
    MapExtensions.<Class,Set<Annotation>>forEach(this.interceptors, _function);
    // Iteration order is HashSet order and unspecified; an empty result means no registered
    // interceptor matched.
    return matchingClasses;
  }
}
