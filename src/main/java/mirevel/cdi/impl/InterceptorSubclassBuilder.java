/*
 * Generates with ASM a subclass of a target class that routes chosen methods through interceptor
 * chains. Callers configure it fluently (class interceptors, per-method interceptors, subclass
 * name, optional trace writer) and then call dump or build; subclass must be set first, since
 * every generated field and method reference uses subclassName. The generated class implements
 * ITarget: its static initializer caches each overridden method's reflect Method,
 * createInterceptors instantiates the interceptors and stores a list per method, each override
 * builds an InvocationContextImpl and calls proceed$, and invokeTarget dispatches back to the
 * superclass method. createInterceptors must run on an instance before any intercepted method, or
 * the list field is still null when the context constructor iterates it.
 */
package mirevel.cdi.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.TraceClassVisitor;

import mirevel.asm.ASMExtensions;
import mirevel.asm.BytecodeDump;
import mirevel.cdi.IInterceptor;
import mirevel.cdi.ITarget;

@SuppressWarnings("all")
public class InterceptorSubclassBuilder {
  /**
   * java.lang.Exception, declared in the throws clause of the generated invokeTarget.
   */
  private static Type exceptionType = new Functions.Function0<Type>() {
    public Type exceptionType() {
      Type _type = Type.getType(Exception.class);
      return _type;
    }
    public Type apply() {
      Type _exceptionType = exceptionType();
      return _exceptionType;
    }
  }.exceptionType();
  
  private Class targetClass;
  
  private Type targetType;
  
  private Class[] defaultInterceptors;
  
  /**
   * Interceptors applied to every method in methodInterceptors, merged with that method's own
   * list.
   */
  private Set<Class> classInterceptors = new Functions.Function0<Set<Class>>() {
    public Set<Class> newClassSet() {
      HashSet<Class> _hashSet = new HashSet<Class>();
      return _hashSet;
    }
    public Set<Class> apply() {
      Set<Class> _newClassSet = newClassSet();
      return _newClassSet;
    }
  }.newClassSet();
  
  /**
   * Keys are the methods to override, values their extra interceptors. Each key must have a
   * distinct method name, because generated fields and lookups are named only name$method and
   * name$interceptors.
   */
  private Map<Method,Collection<Class>> methodInterceptors = new Functions.Function0<Map<Method,Collection<Class>>>() {
    public Map<Method,Collection<Class>> newMethodMap() {
      HashMap<Method,Collection<Class>> _newHashMap = Maps.<Method, Collection<Class>>newHashMap();
      return _newHashMap;
    }
    public Map<Method,Collection<Class>> apply() {
      Map<Method,Collection<Class>> _newMethodMap = newMethodMap();
      return _newMethodMap;
    }
  }.newMethodMap();
  
  /**
   * Internal name with slashes, set by subclass; null until then.
   */
  private String subclassName;
  
  /**
   * When non-null, dump routes the class through TraceClassVisitor, which prints a text listing of
   * it.
   */
  private PrintWriter debugWriter;
  
  public static InterceptorSubclassBuilder create(final Class cls) {
    InterceptorSubclassBuilder _interceptorSubclassBuilder = new InterceptorSubclassBuilder(cls);
    return _interceptorSubclassBuilder;
  }
  
  public InterceptorSubclassBuilder(final Class cls) {
    this.targetClass = cls;
    Type _type = Type.getType(cls);
    this.targetType = _type;
  }
  
  public InterceptorSubclassBuilder defaultInterceptors(final Class[] interceptors) {
    this.defaultInterceptors = interceptors;
    return this;
  }
  
  public InterceptorSubclassBuilder classInterceptor(final Class interceptor) {
    classInterceptors.add(interceptor);
    return this;
  }
  
  /**
   * Replaces any earlier list for the same method. The collection must not be null, since
   * collectAllInterceptors and collectMethodInterceptors iterate it.
   */
  public InterceptorSubclassBuilder methodInterceptors(final Method method, final Collection<Class> interceptors) {
    methodInterceptors.put(method, interceptors);
    return this;
  }
  
  /**
   * Union of class-level and all method-level interceptors, each once, so createInterceptors makes
   * one instance per interceptor class, shared by every method that uses it.
   */
  private Set<Class> collectAllInterceptors() {
    final Set<Class> allInterceptors = Sets.<Class>newHashSet();
    boolean _equals_1 = Objects.equal(classInterceptors, null);
    boolean _not_1 = (!_equals_1);
    if (_not_1) {
      allInterceptors.addAll(classInterceptors);
    }
    Collection<Collection<Class>> _values = this.methodInterceptors.values();
    for (final Collection<Class> interceptors : _values) {
      allInterceptors.addAll(interceptors);
    }
    return allInterceptors;
  }
  
  /**
   * Class interceptors plus this method's own; the set drops duplicates, and its HashSet iteration
   * order becomes the order in which the interceptors run.
   */
  private Set<Class> collectMethodInterceptors(final Method method) {
    final Set<Class> allInterceptors = Sets.<Class>newHashSet();
    allInterceptors.addAll(classInterceptors);
    Collection<Class> _get = this.methodInterceptors.get(method);
    for (final Class interceptor : _get) {
      allInterceptors.add(interceptor);
    }
    return allInterceptors;
  }
  
  /**
   * Converts a binary name such as a.b.Impl to the internal form a/b/Impl.
   */
  public InterceptorSubclassBuilder subclass(final String name) {
    String _replace = name.replace(".", "/");
    this.subclassName = _replace;
    return this;
  }
  
  public InterceptorSubclassBuilder debug(final PrintWriter debugWriter) {
    this.debugWriter = debugWriter;
    return this;
  }
  
  /**
   * Declares a public class extending targetClass and implementing ITarget at class version 1.5,
   * fills it via buildClass, then writes it. COMPUTE_MAXS makes ClassWriter recompute max stack
   * and locals, overriding the values passed to visitMaxs; stack map frames are not computed,
   * which version 1.5 classes do not need.
   */
  public byte[] dump() {
    byte[] _xblockexpression = null;
    {
      final ClassNode cls = new ClassNode();
      int _plus = (Opcodes.ACC_SUPER + Opcodes.ACC_PUBLIC);
      String _internalName = Type.getInternalName(this.targetClass);
      String _internalName_1 = ITarget.TYPE.getInternalName();
      final List<String> _converted_interfaces = CollectionLiterals.<String>newImmutableList(_internalName_1);
      cls.visit(Opcodes.V1_5, _plus, this.subclassName, null, _internalName, ((String[])Conversions.unwrapArray(_converted_interfaces, String.class)));
      this.buildClass(cls);
      ClassWriter _classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      ClassWriter writer = _classWriter;
      ClassVisitor _xifexpression = null;
      boolean _equals = Objects.equal(this.debugWriter, null);
      if (_equals) {
        _xifexpression = writer;
      } else {
        TraceClassVisitor _traceClassVisitor = new TraceClassVisitor(writer, this.debugWriter);
        _xifexpression = _traceClassVisitor;
      }
      ClassVisitor visitor = _xifexpression;
      // The tree is replayed into the writer, through the tracer when debugging; the bytes come
      // from the writer either way.
      cls.accept(visitor);
      _xblockexpression = writer.toByteArray();
    }
    return _xblockexpression;
  }
  
  /**
   * Fields are declared first, then <clinit>, ASMExtensions.defaultConstructor,
   * createInterceptors, invokeTarget and one override per configured method, and visitEnd closes
   * the node.
   */
  public void buildClass(final ClassNode cls) {
    Set<Method> _keySet = this.methodInterceptors.keySet();
    for (final Method method : _keySet) {
      String _name = method.getName();
      this.addMethodAndInterceptorFields(cls, _name);
    }
    this.generateStaticInitializer(cls);
    ASMExtensions.defaultConstructor(cls);
    this.generateCreateInterceptors(cls);
    this.generateInvokeTarget(cls);
    Set<Method> _keySet_1 = this.methodInterceptors.keySet();
    for (final Method method_1 : _keySet_1) {
      this.generateInterceptedMethod(cls, method_1);
    }
    cls.visitEnd();
  }
  
  /**
   * Defines the generated bytes in the given loader through BytecodeDump.defineClass and returns
   * the resulting Class.
   */
  public Class build(final ClassLoader cl) {
    byte[] _dump = this.dump();
    Class<?> _defineClass = BytecodeDump.defineClass(cl, _dump);
    return _defineClass;
  }

  /**
   * Overrides the method with its own signature: builds new
   * InvocationContextImpl(this.name$interceptors, this, name$method, args) and returns proceed$()
   * unboxed to the declared return type. Example for int size(): the Integer result is cast to
   * Number and unwrapped to int before IRETURN.
   */
  private void generateInterceptedMethod(final ClassVisitor cls, final Method method) {
    String name = method.getName();
    org.objectweb.asm.commons.Method _method = org.objectweb.asm.commons.Method.getMethod(method);
    final GeneratorAdapter builder = ASMExtensions.visitMethodGenerator(cls, Opcodes.ACC_PUBLIC, _method, (String)null, null);
    builder.visitCode();
    builder.newInstance(InvocationContextImpl.implType);
    builder.dup();
    builder.loadThis();
    String _plus = (name + "$interceptors");
    builder.visitFieldInsn(Opcodes.GETFIELD, this.subclassName, _plus, "Ljava/util/List;");
    // this is pushed as the ITarget argument; the class implements ITarget, so no cast is needed.
    builder.loadThis();
    String _plus_1 = (name + "$method");
    builder.visitFieldInsn(Opcodes.GETSTATIC, this.subclassName, _plus_1, "Ljava/lang/reflect/Method;");
    // loadArgArray boxes primitive arguments into a fresh Object[], the constructor's varargs
    // parameter.
    builder.loadArgArray();
    String _internalName = InvocationContextImpl.implType.getInternalName();
    String _descriptor = ITarget.TYPE.getDescriptor();
    String _plus_2 = ("(Ljava/util/Collection;" + _descriptor);
    String _plus_3 = (_plus_2 + "Ljava/lang/reflect/Method;[Ljava/lang/Object;)V");
    builder.visitMethodInsn(Opcodes.INVOKESPECIAL, _internalName, "<init>", _plus_3);
    String _internalName_1 = InvocationContextImpl.implType.getInternalName();
    // proceed$ is called instead of proceed because the override declares no exceptions; proceed$
    // rethrows checked exceptions wrapped by Throwables.propagate.
    builder.visitMethodInsn(Opcodes.INVOKEVIRTUAL, _internalName_1, "proceed$", "()Ljava/lang/Object;");
    Type _returnType = Type.getReturnType(method);
    builder.unbox(_returnType);
    builder.returnValue();
    builder.endMethod();
  }

  /**
   * Leaves an IInterceptor[] on the stack holding, in set order, each interceptor loaded from its
   * local slot in createInterceptors. When the target class itself implements IInterceptor, the
   * array is one longer and this goes last, so the instance's own invoke runs after the others.
   * Example: two interceptors and an IInterceptor target give length 3 with this at index 2.
   */
  private void pushInterceptorArray(final GeneratorAdapter builder, final Map<Class,Integer> slots, final Set<Class> interceptors) {
    boolean _isAssignableFrom = IInterceptor.class.isAssignableFrom(this.targetClass);
    if (_isAssignableFrom) {
      builder.push(((interceptors.size() + 1)));
    } else {
      builder.push(interceptors.size());
    }
    builder.newArray(IInterceptor.TYPE);
    int i = 0;
    for (final Class interceptor : interceptors) {
      {
        builder.dup();
        builder.push(i);
        // Each per-method interceptor is also in collectAllInterceptors, so its slot is always
        // present and the unboxing cannot meet null.
        Integer _get = slots.get(interceptor);
        builder.visitVarInsn(Opcodes.ALOAD, (_get).intValue());
        builder.visitInsn(Opcodes.AASTORE);
        i = (i + 1);
      }
    }
    if (_isAssignableFrom) {
      builder.dup();
      builder.push(i);
      builder.loadThis();
      builder.visitInsn(Opcodes.AASTORE);
    }
  }

  /**
   * Instantiates each interceptor class once with its no-argument constructor into locals 1, 2,
   * ..., recording each class's slot, then for each configured method stores an ImmutableList of
   * its interceptors into this.name$interceptors. Example: interceptors {A, B} go into locals 1
   * and 2; a method bound only to class interceptor A gets a list holding that one A instance.
   */
  private void generateCreateInterceptors(final ClassVisitor cls) {
    final GeneratorAdapter builder = ASMExtensions.visitMethodGenerator(cls, Opcodes.ACC_PUBLIC, ITarget.method$createInterceptors, (String)null, null);
    Set<Class> _collectAllInterceptors = this.collectAllInterceptors();
    // Local 0 holds this, so interceptor locals start at 1.
    int i = 1;
    final Map<Class,Integer> slots = Maps.<Class, Integer>newHashMap();
    for (final Class interceptor : _collectAllInterceptors) {
      Type _type = Type.getType(interceptor);
      builder.newInstance(_type);
      String _internalName = Type.getInternalName(interceptor);
      builder.visitInsn(Opcodes.DUP);
      builder.visitMethodInsn(Opcodes.INVOKESPECIAL, _internalName, "<init>", "()V");
      slots.put(interceptor, i);
      builder.visitVarInsn(Opcodes.ASTORE, i);
      i = (i + 1);
    }
    Set<Method> _keySet = this.methodInterceptors.keySet();
    for (final Method method : _keySet) {
      {
        builder.loadThis();
        Set<Class> _collectMethodInterceptors = this.collectMethodInterceptors(method);
        this.pushInterceptorArray(builder, slots, _collectMethodInterceptors);
        // ImmutableList.copyOf rejects null elements; every array slot is filled above.
        builder.visitMethodInsn(Opcodes.INVOKESTATIC, "com/google/common/collect/ImmutableList", "copyOf", "([Ljava/lang/Object;)Lcom/google/common/collect/ImmutableList;");
        String _name = method.getName();
        String _plus_3 = (_name + "$interceptors");
        // PUTFIELD consumes the this loaded before the array and the list; ImmutableList satisfies
        // the List field type.
        builder.visitFieldInsn(Opcodes.PUTFIELD, this.subclassName, _plus_3, "Ljava/util/List;");
      }
    }
    builder.returnValue();
    builder.endMethod();
  }

  /**
   * Dispatches by identity: the context's Method is compared by reference against each cached
   * name$method, and on a match the arguments are unboxed from getParameters() and the superclass
   * body is called. Reference comparison works because each override builds its context with the
   * very Method object held in the static field; a context whose Method matches none falls through
   * to return null.
   */
  private void generateInvokeTarget(ClassVisitor cls) {
		List<Type> _converted_exceptions = CollectionLiterals.<Type>newImmutableList(exceptionType);
		final GeneratorAdapter builder = ASMExtensions.visitMethodGenerator(cls, Opcodes.ACC_PUBLIC,
				ITarget.method$invokeTarget, (String) null,
				((Type[]) Conversions.unwrapArray(_converted_exceptions, Type.class)));
		builder.loadArg(0);
		builder.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/interceptor/InvocationContext", "getParameters",
				"()[Ljava/lang/Object;");
		// Local 1 is the context argument, so parameters go into local 2 and the Method into local
		// 3.
		builder.visitVarInsn(Opcodes.ASTORE, 2);
		builder.loadArg(0);
		builder.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/interceptor/InvocationContext", "getMethod",
				"()Ljava/lang/reflect/Method;");
		builder.visitVarInsn(Opcodes.ASTORE, 3);
		Set<Method> _keySet = this.methodInterceptors.keySet();
		for (final Method method : _keySet) {
			{
				builder.visitVarInsn(Opcodes.ALOAD, 3);
				String _name = method.getName();
				String _plus = (_name + "$method");
				builder.visitFieldInsn(Opcodes.GETSTATIC, this.subclassName, _plus, "Ljava/lang/reflect/Method;");
				Label label_4 = new Label();
				builder.visitJumpInsn(Opcodes.IF_ACMPNE, label_4);

				// Receiver for the INVOKESPECIAL below.
				builder.visitVarInsn(Opcodes.ALOAD, 0);

				Type[] _argumentTypes = Type.getArgumentTypes(method);
				List<Type> _doWrapArray = (List<Type>) Conversions.doWrapArray(_argumentTypes);
				if (_doWrapArray.size() > 0) {
					int to = (_doWrapArray.size() - 1);
					for (int i = 0; i <= to; i++) {
						builder.visitVarInsn(Opcodes.ALOAD, 2);
						builder.push(i);
						ASMExtensions.aaload(builder);
						Type type = _doWrapArray.get(i);
						// unbox casts each element to the boxed type and unwraps primitives, so a
						// null element for a primitive parameter throws NullPointerException.
						// Reading getParameters here means values replaced by an interceptor
						// through setParameters are the ones passed on.
						builder.unbox(type);
					}
				}

				// INVOKESPECIAL on the target type runs the superclass body directly;
				// INVOKEVIRTUAL would re-enter this subclass's override and loop through the
				// interceptors again.
				ASMExtensions.invokeSpecial(
						builder,
						this.targetType.getInternalName(),
						method.getName(),
						Type.getMethodDescriptor(method));
				Type _returnType = Type.getReturnType(method);
				boolean _equals = (_returnType.getSort() == Type.VOID);
				// if return type void, return null
				// otherwise box the result with valueOf
				if (_equals) {
					builder.visitInsn(Opcodes.ACONST_NULL);
				} else {
					builder.valueOf(_returnType);
				}
				builder.visitInsn(Opcodes.ARETURN);
				// A non-matching method jumps here and tries the next comparison.
				builder.visitLabel(label_4);
			}
		}
		// return null if no method matches
		builder.visitInsn(Opcodes.ACONST_NULL);
		builder.visitInsn(Opcodes.ARETURN);
		builder.endMethod();
	}

  /**
   * Adds a private static synthetic name$method field caching the reflect Method, and a private
   * synthetic instance field name$interceptors with erased type List and generic signature List of
   * IInterceptor, so each instance holds its own interceptor lists.
   */
  private void addMethodAndInterceptorFields(final ClassVisitor cls, final String name) {
    int _plus = (Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC + Opcodes.ACC_SYNTHETIC);
    String _plus_2 = (name + "$method");
    FieldVisitor _visitField = cls.visitField(_plus, _plus_2, "Ljava/lang/reflect/Method;", ((String)null), ((Object)null));
    _visitField.visitEnd();
    String _plus_3 = (name + "$interceptors");
    String _descriptor = IInterceptor.TYPE.getDescriptor();
    String _plus_4 = ("Ljava/util/List<" + _descriptor);
    String _plus_5 = (_plus_4 + ">;");
    FieldVisitor _visitField_1 = cls.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_SYNTHETIC, _plus_3, "Ljava/util/List;", _plus_5, ((Object)null));
    _visitField_1.visitEnd();
  }

  /**
   * Resolves each Method with Class.getDeclaredMethod on its declaring class, so non-public
   * methods are found too. Any Exception is stored in local 0 and dropped, leaving that field and
   * all later fields null.
   */
  private void generateStaticInitializer(ClassVisitor cls) {
    final GeneratorAdapter builder = ASMExtensions.visitMethodGenerator(cls, Opcodes.ACC_STATIC, "<clinit>", "()V", ((String)null), null);
	Label try_start = new Label();
	Label try_end = new Label();
	Label handler = new Label();
	// ASM requires visitTryCatchBlock before its labels are visited, hence it comes before
	// try_start.
	builder.visitTryCatchBlock(try_start, try_end, handler, "java/lang/Exception");
	builder.visitLabel(try_start);

	Set<Method> _keySet = this.methodInterceptors.keySet();
    for (final Method method : _keySet) {
      this.loadMethodReference(builder, method);
    }
    builder.visitLabel(try_end);
	Label exit = new Label();
	builder.visitJumpInsn(Opcodes.GOTO, exit);
	builder.visitLabel(handler);
	builder.visitVarInsn(Opcodes.ASTORE, 0);
	builder.visitLabel(exit);
    builder.visitInsn(Opcodes.RETURN);
    // These maxima are replaced by the ClassWriter's COMPUTE_MAXS recomputation when the tree is
    // written.
    builder.visitMaxs(6, 1);
    builder.visitEnd();
  }

  /**
   * Emits DeclaringClass.getDeclaredMethod(name, parameterTypes), with the Class[] argument built
   * by ASMExtensions.loadClassArray, and stores the result in the static name$method field. The
   * stack is Class, String, Class[], matching the INVOKEVIRTUAL descriptor.
   */
  private void loadMethodReference(final GeneratorAdapter builder, final Method method) {
    String _name = method.getName();
    // Pushes the declaring type as a Class constant.
    builder.push(Type.getType(method.getDeclaringClass()));
    builder.push(_name);
    Type[] _argumentTypes = Type.getArgumentTypes(method);
    List<Type> _doWrapArray = (List<Type>) Conversions.doWrapArray(_argumentTypes);
    ASMExtensions.loadClassArray(builder, _doWrapArray);
    builder.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
    String _plus = (_name + "$method");
    builder.visitFieldInsn(Opcodes.PUTSTATIC, this.subclassName, _plus, "Ljava/lang/reflect/Method;");
  }
}
