// dotnet-symbol-dump: prints the public and protected API of .NET assemblies as NDJSON for
// DotnetNdjsonIngestor. Usage: dotnet-symbol-dump.dll [--] --input-file <file, one DLL path a line>
// Per DLL it prints all "type" lines, then "method", "field" and "property" lines (property
// accessors are resolved against methods already read, so methods come first).
// Exit code: 0 when every DLL loaded, 1 when any failed, 2 for bad arguments.
using System;
using System.Collections.Generic;
using System.IO;
using System.Linq;
using System.Reflection;
using System.Text;

static class Program
{
    const BindingFlags All = BindingFlags.Public | BindingFlags.NonPublic | BindingFlags.Instance
        | BindingFlags.Static | BindingFlags.DeclaredOnly;
    static readonly List<string> InputDirs = new List<string>();

    static int Main(string[] args)
    {
        string input = null;
        for (int i = 0; i < args.Length; i++)
        {
            if (args[i] == "--") continue;
            if (args[i] == "--input-file" && i + 1 < args.Length) input = args[++i];
            else { Console.Error.WriteLine("dotnet-symbol-dump: unexpected argument " + args[i]); return 2; }
        }
        if (input == null) { Console.Error.WriteLine("usage: dotnet-symbol-dump [--] --input-file <file>"); return 2; }
        string[] dlls;
        try { dlls = File.ReadAllLines(input).Select(l => l.Trim()).Where(l => l.Length > 0).ToArray(); }
        catch (Exception e) { Console.Error.WriteLine("dotnet-symbol-dump: cannot read " + input + ": " + e.Message); return 2; }
        foreach (var dll in dlls)
        {
            try { InputDirs.Add(Path.GetDirectoryName(Path.GetFullPath(dll))); } catch (Exception) { }
        }
        AppDomain.CurrentDomain.ReflectionOnlyAssemblyResolve += Resolve;

        var output = new StreamWriter(Console.OpenStandardOutput(), new UTF8Encoding(false));
        output.NewLine = "\n";
        int failed = 0;
        foreach (var dll in dlls)
        {
            Assembly asm = Load(dll);
            if (asm == null) { failed++; continue; }
            foreach (var line in Dump(asm, dll)) output.WriteLine(line);
            output.Flush();
        }
        return failed == 0 ? 0 : 1;
    }

    // Reflection-only loading also works for reference assemblies; plain LoadFrom is the fallback.
    static Assembly Load(string dll)
    {
        if (!File.Exists(dll))
        {
            Console.Error.WriteLine("dotnet-symbol-dump: cannot load " + dll + ": file not found");
            return null;
        }
        try { return Assembly.ReflectionOnlyLoadFrom(dll); }
        catch (Exception first)
        {
            try { return Assembly.LoadFrom(dll); }
            catch (Exception)
            {
                Console.Error.WriteLine("dotnet-symbol-dump: cannot load " + dll + ": " + first.Message);
                return null;
            }
        }
    }

    // Dependencies are looked up next to the requesting assembly, next to the input DLLs, then by name.
    static Assembly Resolve(object sender, ResolveEventArgs e)
    {
        string file = new AssemblyName(e.Name).Name + ".dll";
        var dirs = new List<string>();
        if (e.RequestingAssembly != null) dirs.Add(Path.GetDirectoryName(e.RequestingAssembly.Location));
        dirs.AddRange(InputDirs);
        foreach (var dir in dirs)
        {
            string path = Path.Combine(dir, file);
            if (!File.Exists(path)) continue;
            try { return Assembly.ReflectionOnlyLoadFrom(path); } catch (Exception) { }
        }
        try { return Assembly.ReflectionOnlyLoad(e.Name); } catch (Exception) { return null; }
    }

    static List<string> Dump(Assembly asm, string path)
    {
        var types = new List<string>();
        var methods = new List<string>();
        var fields = new List<string>();
        var properties = new List<string>();
        string head = "\"sourcePath\":" + J(path) + ",\"assembly\":" + J(asm.GetName().Name);

        Type[] all;
        try { all = asm.GetTypes(); }
        catch (ReflectionTypeLoadException e)
        {
            Console.Error.WriteLine("dotnet-symbol-dump: some types of " + path + " did not load");
            all = e.Types.Where(t => t != null).ToArray();
        }

        foreach (var t in all)
        {
            string visibility;
            try { visibility = TypeVisibility(t); }
            catch (Exception ex) { Warn(path, t, ex); continue; }
            if (visibility == null) continue;
            string owner = head + ",\"ownerFqn\":" + J(Fqn(t)) + ",\"ownerGenericArity\":" + Arity(t);
            try
            {
                var parents = new List<Type>();
                if (t.BaseType != null) parents.Add(t.BaseType);
                parents.AddRange(t.GetInterfaces());
                var parentJson = parents
                    .Select(p => p.IsGenericType ? p.GetGenericTypeDefinition() : p)
                    .Where(p => TypeVisibility(p) != null)
                    .Select(p => "{\"fqn\":" + J(Fqn(p)) + ",\"genericArity\":" + Arity(p) + "}");
                types.Add("{\"kind\":\"type\"," + head + ",\"fqn\":" + J(Fqn(t)) + ",\"simpleName\":" + J(StripArity(t.Name))
                    + ",\"genericArity\":" + Arity(t) + ",\"visibility\":" + J(visibility)
                    + ",\"typeKind\":" + J(TypeKind(t)) + ",\"parents\":[" + string.Join(",", parentJson) + "]}");
            }
            catch (Exception ex) { Warn(path, t, ex); }

            var accessorTokens = new HashSet<int>();
            PropertyInfo[] props = new PropertyInfo[0];
            try
            {
                props = t.GetProperties(All);
                foreach (var p in props)
                    foreach (var a in p.GetAccessors(true)) accessorTokens.Add(a.MetadataToken);
            }
            catch (Exception ex) { Warn(path, t, ex); }

            var members = new List<MethodBase>();
            try
            {
                members.AddRange(t.GetConstructors(All));
                members.AddRange(t.GetMethods(All).Where(m => !m.IsSpecialName || accessorTokens.Contains(m.MetadataToken)));
            }
            catch (Exception ex) { Warn(path, t, ex); }
            foreach (var m in members)
            {
                try
                {
                    string v = MemberVisibility(m.IsPublic, m.IsFamily, m.IsFamilyOrAssembly);
                    if (v == null || m.Name.Contains("<")) continue;
                    var ps = m.GetParameters();
                    var info = m as MethodInfo;
                    bool ctor = m is ConstructorInfo;
                    bool generic = info != null && info.IsGenericMethodDefinition;
                    bool varargs = ps.Length > 0 && ps[ps.Length - 1].GetCustomAttributesData()
                        .Any(a => a.Constructor.DeclaringType.FullName == "System.ParamArrayAttribute");
                    string signature = m.Name + (generic ? "``" + info.GetGenericArguments().Length : "")
                        + "(" + string.Join(",", ps.Select(p => Sig(p.ParameterType))) + ")";
                    string returnType = ctor || info.ReturnType.FullName == "System.Void" ? "null" : Hint(info.ReturnType);
                    methods.Add("{\"kind\":\"method\"," + owner + ",\"visibility\":" + J(v) + ",\"name\":" + J(m.Name)
                        + ",\"signature\":" + J(signature) + ",\"totalParams\":" + ps.Length
                        + ",\"requiredParams\":" + ps.Count(p => !p.IsOptional) + ",\"hasVarargs\":" + B(varargs)
                        + ",\"isStatic\":" + B(m.IsStatic) + ",\"isConstructor\":" + B(ctor) + ",\"isGeneric\":" + B(generic)
                        + ",\"paramTypes\":[" + string.Join(",", ps.Select(p => Hint(p.ParameterType)))
                        + "],\"paramNames\":[" + string.Join(",", ps.Select(p => J(p.Name)))
                        + "],\"returnType\":" + returnType + "}");
                }
                catch (Exception ex) { Warn(path, t, ex); }
            }

            try
            {
                foreach (var f in t.GetFields(All))
                {
                    // Skips enum value__ (special name) and compiler-generated backing fields.
                    string v = MemberVisibility(f.IsPublic, f.IsFamily, f.IsFamilyOrAssembly);
                    if (v == null || f.IsSpecialName || f.Name.Contains("<")) continue;
                    fields.Add("{\"kind\":\"field\"," + owner + ",\"visibility\":" + J(v) + ",\"name\":" + J(f.Name)
                        + ",\"isStatic\":" + B(f.IsStatic) + ",\"fieldType\":" + Hint(f.FieldType) + "}");
                }
            }
            catch (Exception ex) { Warn(path, t, ex); }

            foreach (var p in props)
            {
                try
                {
                    var getter = p.GetGetMethod(true);
                    var setter = p.GetSetMethod(true);
                    string gv = getter == null ? null : MemberVisibility(getter.IsPublic, getter.IsFamily, getter.IsFamilyOrAssembly);
                    string sv = setter == null ? null : MemberVisibility(setter.IsPublic, setter.IsFamily, setter.IsFamilyOrAssembly);
                    if ((gv == null && sv == null) || p.Name.Contains("<")) continue;
                    string v = gv == "PUBLIC" || sv == "PUBLIC" ? "PUBLIC" : "PROTECTED";
                    properties.Add("{\"kind\":\"property\"," + owner + ",\"visibility\":" + J(v) + ",\"name\":" + J(p.Name)
                        + ",\"isStatic\":" + B((getter ?? setter).IsStatic) + ",\"propertyType\":" + Hint(p.PropertyType)
                        + ",\"getterName\":" + (gv == null ? "null" : J(getter.Name))
                        + ",\"setterName\":" + (sv == null ? "null" : J(setter.Name)) + "}");
                }
                catch (Exception ex) { Warn(path, t, ex); }
            }
        }
        return types.Concat(methods).Concat(fields).Concat(properties).ToList();
    }

    static void Warn(string path, Type t, Exception e)
    {
        Console.Error.WriteLine("dotnet-symbol-dump: skipped part of " + t.FullName + " in " + path + ": " + e.Message);
    }

    // PUBLIC or PROTECTED as seen from outside the assembly (enclosing types included), else null.
    static string TypeVisibility(Type t)
    {
        string result = "PUBLIC";
        for (; t != null; t = t.DeclaringType)
        {
            if (t.Name.Contains("<")) return null;
            if (t.IsNestedFamily || t.IsNestedFamORAssem) result = "PROTECTED";
            else if (!(t.IsPublic || t.IsNestedPublic)) return null;
        }
        return result;
    }

    static string MemberVisibility(bool isPublic, bool isFamily, bool isFamilyOrAssembly)
    {
        return isPublic ? "PUBLIC" : isFamily || isFamilyOrAssembly ? "PROTECTED" : null;
    }

    static string TypeKind(Type t)
    {
        if (t.IsInterface) return "INTERFACE";
        if (t.IsEnum) return "ENUM";
        if (t.IsValueType) return "STRUCT";
        if (t.GetMethods(All).Any(m => m.Name == "<Clone>$")) return "RECORD";
        return "CLASS";
    }

    // dotnet:<Namespace>:<Outer.Inner>, generic-arity suffixes stripped.
    static string Fqn(Type t)
    {
        string name = StripArity(t.Name);
        while (t.DeclaringType != null)
        {
            t = t.DeclaringType;
            name = StripArity(t.Name) + "." + name;
        }
        return "dotnet:" + (t.Namespace ?? "") + ":" + name;
    }

    static string StripArity(string name)
    {
        int i = name.LastIndexOf('`');
        return i < 0 ? name : name.Substring(0, i);
    }

    // Generic parameter count including those of enclosing types, so Outer<T>.Inner (1) and
    // Outer.Inner (0) stay apart.
    static int Arity(Type t)
    {
        return t.IsGenericType ? t.GetGenericTypeDefinition().GetGenericArguments().Length : 0;
    }

    // Type text for the overload signature, e.g. System.Int32[,], !0 (type's T), !!0 (method's T).
    static string Sig(Type t)
    {
        if (t.IsByRef) return Sig(t.GetElementType()) + "&";
        if (t.IsPointer) return Sig(t.GetElementType()) + "*";
        if (t.IsArray) return Sig(t.GetElementType()) + "[" + new string(',', t.GetArrayRank() - 1) + "]";
        if (t.IsGenericParameter) return (t.DeclaringMethod != null ? "!!" : "!") + t.GenericParameterPosition;
        if (t.IsGenericType && !t.IsGenericTypeDefinition)
            return Sig(t.GetGenericTypeDefinition()) + "<" + string.Join(",", t.GetGenericArguments().Select(Sig)) + ">";
        return t.FullName ?? t.Name;
    }

    static string Hint(Type t)
    {
        if (t.IsByRef || t.IsPointer) t = t.GetElementType();
        var ranks = new List<int>();
        while (t.IsArray) { ranks.Add(t.GetArrayRank()); t = t.GetElementType(); }
        bool nullable = t.IsGenericType && t.GetGenericTypeDefinition().FullName == "System.Nullable`1";
        if (nullable) t = t.GetGenericArguments()[0];

        var sb = new StringBuilder("{");
        string primitive = t.IsGenericParameter ? null : Primitive(t.FullName);
        if (t.IsGenericParameter)
            sb.Append("\"kind\":\"type_parameter\",\"genericParamName\":" + J(t.Name) + ",\"genericParamIndex\":" + t.GenericParameterPosition);
        else if (primitive != null)
            sb.Append("\"kind\":\"primitive\",\"primitive\":" + J(primitive));
        else
        {
            Type def = t.IsGenericType ? t.GetGenericTypeDefinition() : t;
            sb.Append("\"kind\":\"named\",\"fqn\":" + J(Fqn(def)));
            if (Arity(def) > 0) sb.Append(",\"genericArity\":" + Arity(def));
            if (t.IsGenericType) sb.Append(",\"args\":[" + string.Join(",", t.GetGenericArguments().Select(Hint)) + "]");
        }
        if (nullable) sb.Append(",\"isNullable\":true");
        if (ranks.Count > 0) sb.Append(",\"arrayRanks\":[" + string.Join(",", ranks) + "]");
        return sb.Append("}").ToString();
    }

    static string Primitive(string fullName)
    {
        switch (fullName)
        {
            case "System.Boolean": return "BOOLEAN";
            case "System.String": return "STRING";
            case "System.Char": return "CHAR";
            case "System.SByte": case "System.Byte": case "System.Int16": case "System.UInt16":
            case "System.Int32": case "System.UInt32": case "System.Int64": case "System.UInt64":
                return "NUMBER_INT";
            case "System.Single": case "System.Double": case "System.Decimal": return "NUMBER_FLOAT";
            default: return null;
        }
    }

    static string B(bool b) { return b ? "true" : "false"; }

    // JSON string literal; everything outside printable ASCII is written as \uXXXX.
    static string J(string s)
    {
        if (s == null) return "null";
        var sb = new StringBuilder("\"");
        foreach (char c in s)
        {
            if (c == '"' || c == '\\') sb.Append('\\').Append(c);
            else if (c < 0x20 || c > 0x7e) sb.Append("\\u").Append(((int)c).ToString("x4"));
            else sb.Append(c);
        }
        return sb.Append("\"").ToString();
    }
}
