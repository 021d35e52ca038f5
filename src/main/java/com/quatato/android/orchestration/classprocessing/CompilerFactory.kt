package com.quatato.android.orchestration.classprocessing

import org.aspectj.tools.ajc.Main

/**
 * Creates a new compiler for each run.
 */
interface CompilerFactory<T> {
    fun create(): T
}

/**
 * Gives ajc's Main, wrapped so that its arguments are logged at debug level before it runs.
 */
internal object AspectJCompilerFactory : CompilerFactory<Main> {
    override fun create(): Main = ArgumentLoggingMainDecorator(Main())
}
