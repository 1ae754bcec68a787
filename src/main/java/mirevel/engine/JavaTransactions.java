/*
 * Loads one transaction class file and exposes each public @Code method as a transaction keyed by
 * its code. The constructor transforms the class bytes with DataTransformer,
 * InterceptorTransformer and PostPreTransformer, builds an interceptor subclass of the result and
 * creates one instance of it. Each transaction method is wrapped in a Runnable that the
 * InterfaceFactory creates for that method and instance, so all transactions of the file share the
 * one instance. Interceptor resolution needs an InterceptorResolver already present in Context.
 */
package mirevel.engine;

import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.interceptor.Interceptors;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;

import mirevel.annotations.Code;
import mirevel.annotations.Desc;
import mirevel.app.ITransContainer;
import mirevel.app.ITransaction;
import mirevel.app.TransactionImpl;
import mirevel.asm.ClassNameGen;
import mirevel.asm.ClassTransformerBuilder;
import mirevel.asm.ContextBytecodeFactory;
import mirevel.asm.InterfaceFactory;
import mirevel.asm.LineNumbers;
import mirevel.cdi.IPostConstruct;
import mirevel.cdi.ITarget;
import mirevel.cdi.InterceptorResolver;
import mirevel.cdi.impl.InterceptorSubclassBuilder;
import mirevel.cdi.impl.InterceptorTransformer;
import mirevel.cdi.impl.PostPreTransformer;
import mirevel.context.Context;
import mirevel.engine.context.Log;

public class JavaTransactions implements ITransContainer {

	private Map<String, ITransaction> transactions;

	protected InterfaceFactory factory;

	private LineNumbers lineNumbers;

	public JavaTransactions(File file, ClassLoader loader) throws Exception {

		// Proxy classes get generated names under mirevel.transactionProxy, and Runnable proxies
		// come from a ContextBytecodeFactory, which createTransaction relies on.
		final ClassNameGen nameGen = new ClassNameGen("mirevel.transactionProxy");
		factory = new InterfaceFactory(loader, new Functions.Function0<String>() {
			@Override
			public String apply() {

				return nameGen.apply();
			}
		});
		final ContextBytecodeFactory contextBytecodeFactory = new ContextBytecodeFactory(Runnable.class);

		factory.addBytecodeFactory(Runnable.class, contextBytecodeFactory);
		byte[] byteArray = Files.toByteArray(file);

		Class<?> clazz = new ClassTransformerBuilder(factory.loader).transformer(DataTransformer.class).transformer(InterceptorTransformer.class)
				.transformer(PostPreTransformer.class).build(byteArray);
		// Both the line numbers and the map must exist before registerTransactions, because
		// createTransaction reads the first and putTransaction fills the second.
		this.lineNumbers = new LineNumbers(clazz, byteArray);
		this.transactions = Maps.newHashMap();
		registerTransactions(createTarget(buildSubclass(clazz)), clazz);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Runnable getTransaction(String txnCode) {
		// Returns null for an unknown code.
		return (Runnable) transactions.get(txnCode);
	}

	public Map<String, ITransaction> getTrans() {
		return transactions;
	}

	private <T> Class<?> buildSubclass(final Class<T> clazz) throws Exception {
		InterceptorSubclassBuilder builder = InterceptorSubclassBuilder.create(clazz);
		Interceptors interceptorsAnnotation = clazz.getAnnotation(Interceptors.class);

		if (interceptorsAnnotation != null) {
			for (Class<?> c : interceptorsAnnotation.value()) {
				builder.classInterceptor(c);
			}
		}
		InterceptorResolver interceptorResolver = (InterceptorResolver) Context.getInstance(InterceptorResolver.class);

		Set classBindings = interceptorResolver.interceptorBindings(clazz);

		// 给类添加拦截器 add interceptor for this class
		Set<Class<?>> classInterceptors = interceptorResolver.resolve(classBindings);
		for (Class<?> ci : classInterceptors) {
			builder.classInterceptor(ci);
		}
		// 给每个方法添加拦截器
		for (Method m : clazz.getDeclaredMethods()) {
			if (isTransactionMethod(m)) {
				Set<Class> interceptors = new HashSet<Class>();
				Interceptors interceptorsAnnotationOnMethod = m.getAnnotation(Interceptors.class);
				if (interceptorsAnnotationOnMethod != null) {
					for (Class<?> c : interceptorsAnnotationOnMethod.value()) {
						interceptors.add(c);
					}
				}
				Set methodBindings = interceptorResolver.interceptorBindings(m);
				methodBindings.addAll(classBindings);
				Set<Class<?>> methodInterceptors = interceptorResolver.resolve(methodBindings);

				for (Class<?> i : methodInterceptors) {
					interceptors.add(i);
				}

				builder.methodInterceptors(m, interceptors);
			}
		}
		// The subclass is named after the class with SubClass appended and is defined in the
		// factory's loader.
		return builder.subclass(clazz.getName() + "SubClass").build(factory.loader);
	}

	/**
	 * Needs a no-argument constructor; interceptors are created before postConstruct runs, and
	 * checked exceptions are rethrown unchecked.
	 */
	private Object createTarget(Class<?> clazz) {
		try {
			ITarget target = (ITarget) clazz.newInstance();
			target.createInterceptors();
			if (target instanceof IPostConstruct) {
				((IPostConstruct) target).postConstruct();
			}
			return target;
		} catch (Exception e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	private boolean isTransactionMethod(Method m) {
		return Modifier.isPublic(m.getModifiers()) && m.isAnnotationPresent(Code.class);
	}

	/**
	 * Methods are read from the transformed class, not the subclass, but are bound to proxy, which
	 * is an instance of the subclass.
	 */
	private void registerTransactions(Object proxy, Class<?> clazz) throws Exception {
		for (Method m : clazz.getDeclaredMethods()) {
			if (isTransactionMethod(m)) {
				putTransaction(createTransaction(m, proxy));
			}
		}
	}

	/**
	 * A duplicate code replaces the earlier entry, and which one wins follows getDeclaredMethods
	 * order, which is unspecified.
	 */
	private void putTransaction(ITransaction txn) {
		String code = txn.getCode();
		transactions.put(code, txn);
	}

	private ITransaction createTransaction(Method m, Object proxy) throws Exception {
		Desc txnDesc = m.getAnnotation(Desc.class);
		String code = m.getAnnotation(Code.class).value();
		String description = txnDesc == null ? "NO DESC" : txnDesc.value();
		Runnable task = (Runnable) factory.createInstance(Runnable.class, m, proxy);
		String position = m.getName() + " : " +  lineNumbers.getLocation(m);
		Log.info("装载交易码:%s at %s", code, position);
		return new TransactionImpl(code, description, task, position);
	}
}
