package com.callalin.neocrash.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the host, leaving this package uninstrumented so that System.loadLibrary really
 * loads the libNeoCrash stand-in and the native methods stay native.
 */
public class NativeLibraryTestRunner extends RobolectricTestRunner
{
    public NativeLibraryTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.callalin.neocrash.android")
                .build();
    }
}
