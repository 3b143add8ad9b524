/*
 * Tests how ClassPathModuleLocator turns the module.packages, module.list and subpackages
 * properties into module classes, read either from a classpath resource or passed in directly. It
 * covers the log of a missing module, merging versus replacing, skipping noted names, and the
 * failures when no properties or no file are given.
 */
package com.dormelio.framework.moduleloading.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dormelio.framework.Output;
import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.fixture.alpha.AlphaModule;
import com.dormelio.framework.moduleloading.fixture.beta.impl.BetaModule;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

public class ClassPathModuleLocatorTest
{
    private ClassPathModuleLocator<Module> locator = new ClassPathModuleLocator<Module>();

    private static Properties props(String... keysAndValues)
    {
        // Takes arguments as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    private List<Class<Module>> located()
    {
        return locator.locateModuleClasses();
    }

    @Test
    public void locatesListedModulesFromFileAndLogsTheMissingOne()
    {
        locator.appendPropertiesLocation("fixture.properties");
        String err = Output.ofErr(() -> assertEquals(Arrays.asList(AlphaModule.class, BetaModule.class), located()));
        // A listed name with no class is skipped and logged to standard error, and the other
        // modules are still returned.
        assertTrue(err, err.contains("[Missing] Module"));
    }

    @Test
    public void appendMergesWithCommasAndSetReplaces()
    {
        String pkg = "com.dormelio.framework.moduleloading.fixture";
        locator.appendProperties(props("module.packages", pkg, "module.list", "Alpha,Beta"));
        // Without subpackages Beta, whose class lies one package deeper under impl, is not found,
        // and Alpha alone is returned.
        assertEquals(Arrays.asList(AlphaModule.class), located());

        locator.appendProperties(props("module.list", "Alpha", "subpackages", "impl"));
        // Appending joins each key's values with a comma, so module.list becomes
        // "Alpha,Beta,Alpha". Classes follow the list order, and a repeated name gives its class
        // twice.
        assertEquals(Arrays.asList(AlphaModule.class, BetaModule.class, AlphaModule.class), located());

        locator.setProperties(props("module.packages", pkg, "module.list", "Beta", "subpackages", "impl"));
        // setProperties replaces everything appended before, so only Beta is listed.
        assertEquals(Arrays.asList(BetaModule.class), located());
    }

    @Test
    public void skipsNotedModules()
    {
        locator.appendPropertiesLocation("fixture.properties");
        // Names to skip are given as they appear in module.list.
        locator.noteNotloadedModules(new String[] {"Alpha"});
        assertEquals(Arrays.asList(BetaModule.class), located());
    }

    @Test
    public void refusesMissingPropertiesAndFile()
    {
        // Locating before any properties are given throws IllegalStateException, while a resource
        // that is not on the classpath fails at append time with MissingResourceException.
        assertThrows(IllegalStateException.class, this::located);
        assertThrows(MissingResourceException.class, () -> locator.appendPropertiesLocation("none.properties"));
    }
}
