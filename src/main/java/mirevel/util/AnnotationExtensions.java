package mirevel.util;

import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.util.Set;

public class AnnotationExtensions {

	public static Set<Annotation> getAnnotatedAnnotations(Annotation[] annotations, Class<? extends Annotation> marker, boolean transitive) {
		return getAnnotatedAnnotations(annotations, marker, transitive, Sets.<Annotation>newHashSet());
	}

	/**
	 * Adds to result the annotations whose type carries marker; with transitive, also those found
	 * the same way on each found annotation's own type.
	 */
	public static Set<Annotation> getAnnotatedAnnotations(Annotation[] annotations, Class<? extends Annotation> marker, boolean transitive,
			Set<Annotation> result) {
		for (Annotation annotation : annotations) {
			if (annotation.annotationType().isAnnotationPresent(marker) && result.add(annotation) && transitive) {
				getAnnotatedAnnotations(annotation.annotationType().getAnnotations(), marker, true, result);
			}
		}
		return result;
	}
}
