/*
 * Turns a public part file list into one combined class-file filter that accepts the classes
 * exposed by its "compilation" public parts. analyze parses the list through PublicParts and then
 * walks each part, each entity and each file entry through checkPublicPart, checkEntity and
 * checkFileEntries. Every accepted entry becomes a package-tree, package or class pattern, added
 * through addFilter to the shared set ppFilePatterns, which is finally OR-ed into one Filter. An
 * unknown purpose, entity type or sub type throws ParseException, which aborts the whole walk;
 * analyze logs it and returns null.
 */
package com.sap.tools.webdynpro.smart.pp;

import com.sap.ide.generationfwk.pp.Entity;
import com.sap.ide.generationfwk.pp.File;
import com.sap.ide.generationfwk.pp.PublicPart;
import com.sap.ide.generationfwk.pp.PublicParts;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;
import com.sap.tc.webdynpro.basesrvc.bytecode.filters.ClassFileFilter;
import com.sap.tc.webdynpro.basesrvc.bytecode.filters.Filter;
import com.sap.tc.webdynpro.basesrvc.bytecode.util.StringUtil;
import com.sap.tools.webdynpro.smart.Logging;

import java.util.HashSet;
import java.util.Set;

public class PublicPartAnalyzer
{
  /**
   * Builds a new analyzer for each call, so no patterns leak between files; callers get null when
   * no file is given or parsing fails, with the reason logged.
   */
  public static Filter analyzePublicPartFileList(final Logging log, final String fileName)
  {
    return new PublicPartAnalyzer(log).analyze(fileName);
  }

  private final Logging log;

  private PublicPartAnalyzer(final Logging log)
  {
    this.log = log;
  }

  /**
   * Duplicates collapse here because the patterns define equals and hashCode on their toString
   * text, so the same entry listed twice yields one filter term.
   */
  private Set<ClassFileFilter> ppFilePatterns = new HashSet<ClassFileFilter>();

  /**
   * Accepts any class whose slash-separated name starts with the package prefix, including classes
   * in subpackages: prefix "a/b/" accepts "a/b/C" and "a/b/c/D". The package name is compared as
   * given, so it must use '/' separators to match.
   */
  private class JavaPackageTreePattern extends ClassFileFilter
  {
    protected final String pkgName;

    JavaPackageTreePattern(final String pkgName)
    {
      // The trailing '/' stops "a/b" from also matching "a/bc/D"; an empty package gives prefix
      // "", which matches every class.
      this.pkgName = StringUtil.isEmpty(pkgName) ? "" : pkgName + "/";
    }

    protected boolean matches(final String className)
    {
      return className.startsWith(this.pkgName);
    }
    
    public final boolean accepts(final ClassFile cf)
    {
      // Dots become slashes so the class name compares against the slash-separated prefix.
      return matches(cf.getName().replace('.', '/'));
    }
    
    public String toString()
    {
      return this.pkgName + "**/*.class";
    }

    public boolean equals(final Object o)
    {
      if (!(o instanceof JavaPackageTreePattern))
        return false;
      return toString().equals(o.toString());
    }

    public int hashCode()
    {
      return toString().hashCode();
    }
  }

  /**
   * Narrows the tree pattern to classes directly in the package: after the prefix there may be no
   * further '/', so prefix "a/b/" accepts "a/b/C" but rejects "a/b/c/D".
   */
  private class JavaPackagePattern extends JavaPackageTreePattern
  {
    protected final int pkgPrefixLength;

    JavaPackagePattern(final String pkgName)
    {
      super(pkgName);
      this.pkgPrefixLength = this.pkgName.length();
    }

    protected boolean matches(final String className)
    {
      return super.matches(className) && className.indexOf('/', this.pkgPrefixLength) < 0;
    }

    public String toString()
    {
      return this.pkgName + "*.class";
    }
  }

  /**
   * Narrows the package pattern to one class plus all classes nested in it.
   */
  private class JavaClassPattern extends JavaPackagePattern
  {
    private final String className;
    protected final int classNameLength;

    JavaClassPattern(final String pkgName, final String className)
    {
      super(pkgName);
      this.className = className;
      this.classNameLength = className.length();
    }

    protected boolean matches(final String qualifiedClassName)
    {
      // Requires the class name right after the prefix, then either the end of the string or a
      // '$': for package "a/b" and class "Foo" it accepts "a/b/Foo" and "a/b/Foo$Bar" but rejects
      // "a/b/FooBar".
      return super.matches(qualifiedClassName) && qualifiedClassName.regionMatches(this.pkgPrefixLength, this.className, 0, this.classNameLength) && (qualifiedClassName.length() == this.pkgPrefixLength + this.classNameLength || qualifiedClassName.regionMatches(this.pkgPrefixLength + this.classNameLength, "$", 0, 1));
    }

    public String toString()
    {
      return pkgName + className + "[$*].class";
    }
  }

  /**
   * Logs the pattern text before adding it; adding an equal pattern again leaves the set
   * unchanged.
   */
  private void addFilter(final ClassFileFilter filter)
  {
    this.log.trace("add '" + filter + "'");
    this.ppFilePatterns.add(filter);
  }

  private Filter analyze(final String file)
  {
    if (file == null)
    {
      this.log.error("no PublicPartFileList.xml specified");
      return null;
    }
    try
    {
      this.log.trace("");
      this.log.trace("**** evaluating public part file list " + file);
      this.log.trace("");

      // Resets the collected patterns so the result reflects only this file.
      this.ppFilePatterns.clear();

      PublicParts publicPartFile = new PublicParts(file);
      PublicPart[] publicParts = publicPartFile.parsePublicParts();

      for (int i = 0; i < publicParts.length; i++)
      {
        checkPublicPart(publicParts[ i ]);
      }

      final Filter result = Filter.or(this.ppFilePatterns);

      this.log.trace("");
      this.log.trace("resulting filter: '" + result + "'");
      this.log.trace("");

      return result;
    }
    catch (PublicPartAnalyzer.ParseException e)
    {
      this.log.error("failed to parse public part file list: " + e.getMessage());
    }
    catch (Exception e)
    {
      this.log.error("failed to parse public part file list", e);
    }
    return null;
  }

  /**
   * Unchecked so it can be thrown from deep inside the part and entity loops without declarations
   * and still be caught in analyze.
   */
  public static class ParseException extends RuntimeException
  {
    private static final long serialVersionUID = 2654870820507547570L;

    ParseException(final String msg)
    {
      super(msg);
    }
  }

  /**
   * Only "assembly" parts are skipped and only "compilation" parts contribute patterns; any other
   * purpose aborts the whole analysis.
   */
  private void checkPublicPart(final PublicPart pp)
  {
    this.log.trace("public part '" + pp.getName() + "'");
    // Indent before the try and unindent in finally keep the log nesting balanced even when an
    // exception leaves the method.
    this.log.indent();

    try
    {
      if (pp.getPurpose().equals("assembly"))
      {
        // skip public part pattern preparation for assembly
        this.log.trace("ignore public part with purpose '" + pp.getPurpose() + "'");
        return;
      }
      else if (!pp.getPurpose().equals("compilation"))
      {
        throw new PublicPartAnalyzer.ParseException("public part with unknown purpose '" + pp.getPurpose() + "'");
      }

      Entity[] entities = pp.getEntities();

      for (int i = 0; i < entities.length; i++)
      {
        checkEntity(pp, entities[ i ]);
      }
    }
    finally
    {
      this.log.unindent();
    }
  }

  /**
   * Dispatches first on entity type, then on sub type: the three Java types ignore "Source" and
   * add a tree, package or class pattern for "Class"; the dictionary, model and component types
   * need sub type "Source" and take their patterns from the file entries; any unexpected
   * combination throws.
   */
  private void checkEntity(final PublicPart pp, final Entity entity)
  {
    this.log.trace("entity '" + entity.getName() + "' (" + entity.getEntityType() + ")");
    this.log.indent();

    try
    {
      if (entity.getEntityType().equals("Java Class"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          // ignore source code entities
          this.log.trace("ignored due to sub type '" + entity.getEntitySubType() + "'");
          return;
        }
        else if (entity.getEntitySubType().equals("Class"))
        {
          // public part entry of a specific Java class
          addFilter(new JavaClassPattern(entity.getPackage(), entity.getName()));
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unknown sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Java Package"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          // ignore source code entities
          this.log.trace("ignored due to sub type '" + entity.getEntitySubType() + "'");
          return;
        }
        else if (entity.getEntitySubType().equals("Class"))
        {
          // public part entry of a specific Java package
          addFilter(new JavaPackagePattern(entity.getPackage()));
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unknown sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Java Package Tree"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          // ignore source code entities
          this.log.trace("ignored due to sub type '" + entity.getEntitySubType() + "'");
          return;
        }
        else if (entity.getEntitySubType().equals("Class"))
        {
          // public part entry of a Java package tree
          addFilter(new JavaPackageTreePattern(entity.getPackage()));
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unknown sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Common Model"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          checkFileEntries(pp, entity);
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Dictionary Database Table"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          checkFileEntries(pp, entity);
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Dictionary Database View"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          checkFileEntries(pp, entity);
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Dictionary Simple Type"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          // also add the pattern of the Java class of the simple type
          checkFileEntries(pp, entity);
          addFilter(new JavaClassPattern(entity.getPackage(), entity.getName()));
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Dictionary Structure"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          checkFileEntries(pp, entity);
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Web Dynpro Component"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          checkFileEntries(pp, entity);
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Web Dynpro Component Configuration"))
      {
        // The configuration types are scanned for file entries whatever their sub type is.
        checkFileEntries(pp, entity);
        return;
      }
      else if (entity.getEntityType().equals("Web Dynpro Component Interface Definition"))
      {
        if (entity.getEntitySubType().equals("Source"))
        {
          checkFileEntries(pp, entity);
          return;
        }
        else
        {
          throw new PublicPartAnalyzer.ParseException("unexpected sub type '" + entity.getEntitySubType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
        }
      }
      else if (entity.getEntityType().equals("Web Dynpro Configuration Object"))
      {
        checkFileEntries(pp, entity);
        return;
      }
      // Reached only when no type branch returned, i.e. for an entity type not listed above.
      throw new PublicPartAnalyzer.ParseException("unhandled type '" + entity.getEntityType() + "' in entity '" + entity.getName() + "' of public part '" + pp.getName() + "'");
    }
    finally
    {
      this.log.unindent();
    }
  }

  /**
   * Only file names ending in ".class" become patterns; other entries are just logged. Example:
   * "com/x/Foo$*.class" loses ".class", then "$*", leaving "com/x/Foo", which splits into package
   * "com/x" and class "Foo" and gives the pattern "com/x/Foo[$*].class".
   */
  private void checkFileEntries(final PublicPart pp, final Entity entity)
  {
    // check all .class files of the entity
    File[] files = entity.getFiles();
    // A null file array adds nothing.
    if (files != null)
    {
      for (int k = 0; k < files.length; k++)
      {
        String filePattern = files[ k ].getName();
        this.log.trace("file '" + filePattern + "'");
        this.log.indent();
        try
        {
          if (filePattern.endsWith(".class"))
          {
            filePattern = filePattern.substring(0, filePattern.length() - ".class".length());
            // The "$*" suffix is dropped because JavaClassPattern already accepts nested classes;
            // a name like "Foo$Bar.class" keeps "Foo$Bar" and so matches that nested class and its
            // own nested classes.
            if (filePattern.endsWith("$*"))
            {
              filePattern = filePattern.substring(0, filePattern.length() - "$*".length());
            }
            String pkgName = "";
            String className = filePattern;
            int slashIndex = filePattern.lastIndexOf('/');
            // Without a '/' the class is in the default package, giving an empty prefix.
            if (slashIndex >= 0)
            {
              pkgName = filePattern.substring(0, slashIndex);
              className = filePattern.substring(slashIndex + 1);
            }
            // .class file pattern
            addFilter(new JavaClassPattern(pkgName, className));
          }
        }
        finally
        {
          this.log.unindent();
        }
      }
    }
  }
}
