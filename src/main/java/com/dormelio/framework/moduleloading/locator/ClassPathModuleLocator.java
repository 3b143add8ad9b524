/*
 * Builds one merged Properties set from classpath properties files and/or caller-supplied
 * Properties, then turns it into a list of module classes. Merging never overwrites: a repeated
 * key gets its values joined with commas, so several sources can each add packages or modules.
 * locateModuleClasses reads the base packages, module names and optional subpackages from that
 * set. It then hands them to findModuleClasses, which tries every module against every base
 * package through findModuleClass, building candidate class names and loading them by reflection.
 * Names given to noteNotloadedModules are skipped, and properties must be supplied before
 * locateModuleClasses or it throws IllegalStateException.
 */
package com.dormelio.framework.moduleloading.locator;

import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.ModuleLocator;
import com.dormelio.util.log.LogSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * ClassPathModuleLocator is able to find a list of Module classes by combing through a {@link
 * java.util.Properties} file found on the classpath and/or a {@link Properties} object
 * populate by the caller that details the names of the Modules and the packages that the
 * Modules might live in.
 */
public class ClassPathModuleLocator<T extends Module> implements ModuleLocator<T>
{
    /** The key used in the properties file specify the base (parent) java packages to search */
    protected static final String MODULE_PACKAGES = "module.packages";
    /** The key used in the properties file specify the sub (child) java packages to search */
    protected static final String MODULE_SUBPACKAGES = "subpackages";
    /** The key used in the properties file specify the modules to attempt to load */
    protected static final String MODULE_LIST = "module.list";
    /** Module to not load. useful if a module is specified in the MODULE_LIST property, 
     * but it is not to be loaded */
    protected static final String MODULE_UNLOAD_LIST = "unload";

    /**
     * Shared target of every append and set call; it stays null until one of them runs, and
     * setProperties replaces it outright, dropping anything merged before.
     */
    private Properties props;
    /** Modules that have been specified in the list of modules to load,
     * but are not to be loaded
     */
    private String[] notLoadedModules;

    /**
     * Adds Properties to the module list of this locator. If multiple property sources are
     * added, and there are duplicate keys, all their values will be kept.
     * Specifically, a comma separated list of values will be created.
     * 
     * @param propsFileLocation the location of the properties file; a leading "/" is added
     * if missing, so the path is always taken from the root of the classpath
     * 
     * @see #appendProperties(java.util.Properties)
     */
    public void appendPropertiesLocation(String propsFileLocation)
    {
        // Created lazily so the first file merges into an empty set instead of tripping the null
        // check in appendPropertiesFromClasspath.
        if (props == null)
        {
            props = new Properties();
        }
        appendPropertiesFromClasspath(propsFileLocation, props);
    }

    /**
     * Sets properties against the locator.  Note that the properties passed in are used
     * by reference.
     * 
     * @param p a populated properties object or <code>null</code> to clear the properties
     * 
     * @see #appendProperties(Properties)
     */
    public void setProperties(Properties p)
    {
        // Stored as given, so later appends write into the caller's object, and passing null
        // brings back the state in which locateModuleClasses throws.
        this.props = p;
    }

    /**
     * Adds Properties to the module list of this locator. If multiple Properties sources are
     * added, and there are duplicate keys, all their values will be kept.
     * Specifically, a comma separated list of values will be created.
     * 
     * @param p the properties to merge in, may be <code>null</code>
     * 
     * @see #appendPropertiesLocation(String)
     */
    public void appendProperties(Properties p)
    {
        // Created here as well so appendProperties works when it is the first call made.
        if (props == null)
        {
            props = new Properties();
        }
        // A null argument only makes sure the set exists; nothing is merged.
        if (p != null)
        {
            // Every key goes through mergeProperty, so a key present in both sets ends up with the
            // old value, a comma, then the new one.
            Enumeration keys = p.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                mergeProperty(key, p.getProperty(key), props);
            }
        }
    }

    /**
     * A util method to locate and parse a Properties file from the classpath
     * 
     * @param propsFileLocation the location of the properties file; a leading "/" is added
     * if missing, so the path is always taken from the root of the classpath
     */
    protected void appendPropertiesFromClasspath(String propsFileLocation, Properties origProps)
    {
        if (propsFileLocation == null)
        {
            throw new IllegalStateException("The location containing the list of modules to load can not be null");
        }
        if (origProps == null)
        {
            throw new IllegalStateException("The properties file to populate can not be null");
        }

        // The file is loaded into a separate local set first so its entries can be merged one by
        // one instead of replacing what origProps already holds.
        Properties props = new Properties();
        try
        {
            // Class.getResourceAsStream treats a name without a leading slash as relative to this
            // class's package; adding the slash makes module.properties resolve as
            // /module.properties from the classpath root.
            if (!propsFileLocation.startsWith("/"))
            {
                propsFileLocation = "/" + propsFileLocation;
            }
            try (InputStream is = getClass().getResourceAsStream(propsFileLocation))
            {
                props.load(is);
            }
        }
        catch (Exception e)
        {
            // Every failure ends here: a missing file (getResourceAsStream gives null, so load
            // fails), an unreadable stream or a malformed file all surface as
            // MissingResourceException with no cause attached.
            throw new MissingResourceException("Unable to find properties file", null, null);
        }

        // merge the contents of the loaded props, with the user provided props object
        // note that we don't set the user provided props object to that which we just loaded
        // as the caller may have already appended to it
        Enumeration keys = props.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            mergeProperty(key, props.getProperty(key), origProps);
        }
    }

    /**
     * Merges a new property into a Properties object. If the key already exists, the new value
     * will be comma separated from the current value
     * @param key the key to append to, or add if not exists
     * @param value the value to append to, or set if currently does not exist
     * @param props the properties to store the appended values
     */
    private void mergeProperty(String key, String value, Properties props)
    {
        // Example: merging module.list=Foo into a set holding module.list=Bar yields Bar,Foo;
        // merging the same value twice keeps both copies, so that module is looked up twice.
        if (props.containsKey(key))
        {
            // set it as a list
            props.put(key, props.get(key) + "," + value);
        }
        else
        {
            props.put(key, value);
        }
    }

    /**
     * Looks for the classes of the given modules, skipping those noted as not to be loaded
     * @param basePaths the base packages to search
     * @param subPackages the sub packages to search within each module package
     * @param modules the names of the modules
     */
    protected List<Class<T>> findModuleClasses(String[] basePaths, String[] subPackages, String[] modules)
    {
        // Result order follows the module list first and the base package list second.
        List<Class<T>> moduleClasses = new ArrayList<Class<T>>();
        for (String module : modules)
        {
            // Trimming lets lists written as Foo, Bar still match; entries of notLoadedModules are
            // compared untrimmed and case-sensitively.
            module = module.trim();
            boolean loadModule = true;
            // With a null or empty skip list every module is looked up.
            if (notLoadedModules != null &&
                    notLoadedModules.length > 0)
            {
                for (String unloaded : notLoadedModules)
                {
                    if (unloaded.equals(module))
                    {
                        loadModule = false;
                        break;
                    }
                }
            }

            if (loadModule)
            {
                // Every base package is tried rather than stopping at the first hit, so a module
                // whose class exists under two base packages is added once per package.
                for (String pkg : basePaths)
                {
                    pkg = pkg.trim();
                    Class<T> c = findModuleClass(module, pkg, subPackages);
                    if (c != null)
                    {
                        moduleClasses.add(c);
                    }
                }
            }
        }
        return moduleClasses;
    }

    /**
     * Searches one base package for one module: first directly in the lower-cased module package,
     * then in each subpackage in list order, returning the first class that loads. For module Foo,
     * package a.b and subpackage impl it tries a.b.foo.FooModule, then a.b.foo.impl.FooModule.
     * Lower-casing uses Locale.ENGLISH so the package name does not depend on the default locale.
     * When nothing loads it logs once and returns null.
     */
    protected Class<T> findModuleClass(String moduleName, String pkg, String[] subPackages)
    {
        // classes are assumed to be named the same as the interface, with "Module" appended, and in a package named all lower
        // so MyMod -> mymod.MyModModule
        String modulePackage = moduleName.toLowerCase(Locale.ENGLISH);
        String moduleClass = moduleName + "Module";
        String fullName = pkg + "." + modulePackage + "." + moduleClass;
        Class<T> c = findClass(fullName);
        if (c != null)
        {
            return c;
        }

        // not found at the top-level of this package, try each sub package
        for (String subPkg : subPackages)
        {
            subPkg = subPkg.trim();
            fullName = pkg + "." + modulePackage + "." + subPkg + "." + moduleClass;
            c = findClass(fullName);
            if (c != null)
            {
                return c;
            }
        }

        // Logged once per base package in which the module is missing, so a module found in only
        // one of three packages still produces two log lines.
        LogSupport.log("Unable to find/load the [" + moduleName + "] Module in [" + pkg+"]");
        return null;
    }

    private Class<T> findClass(String fullName)
    {
        try
        {
            // Class.forName loads and initializes the class, so static initializers of a found
            // class run here; the cast is unchecked, so the class is not verified to be a T.
            return (Class<T>) Class.forName(fullName);
        }
        catch (Exception notFound)
        {
            // Any Exception, such as ClassNotFoundException, becomes null so the caller moves on
            // to the next candidate; Errors such as NoClassDefFoundError are not caught and
            // propagate.
            return null;
        }
    }

    @Override
    public void noteNotloadedModules(String[] notLoadedModules)
    {
        // Kept by reference and read on every findModuleClasses call.
        this.notLoadedModules = notLoadedModules;
    }

    @Override
    public List<Class<T>> locateModuleClasses()
    {
        if (props == null)
        {
            throw new IllegalStateException("A module list has not been provided");
        }

        // read the props
        String[] basePackages = props.getProperty(MODULE_PACKAGES).split(",");
        // Both keys hold comma-separated lists, often built up by merging; a value of a.b, c.d
        // gives two base packages, whose spaces are trimmed later.
        String[] modules = props.getProperty(MODULE_LIST).split(",");

        String[] subPackages = new String[0]; // just create a default value here
        try
        {
            // Subpackages are optional: an absent key makes getProperty return null and split
            // throw NullPointerException, and the empty array then means only the top-level module
            // package is searched.
            subPackages = props.getProperty(MODULE_SUBPACKAGES).split(",");
        }
        catch (NullPointerException ignore)
        {
            // no matter, we can just leave this is a 0 length array
        }

        // attempt to find each module
        return findModuleClasses(basePackages, subPackages, modules);
    }
}
