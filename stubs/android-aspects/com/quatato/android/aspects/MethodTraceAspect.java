/*
 * Stand-in for com.quatato.android:android-aspects:1.0.0 from the maker's repository, which can't be
 * had here. example/host compiles it with ajc into target/stubs/android-aspects-1.0.0.jar.
 */
package com.quatato.android.aspects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Prints each method execution in the woven classes, whatever their package, before it runs.
 */
@Aspect
public class MethodTraceAspect {
    @Before("execution(* *(..)) && !within(com.quatato.android.aspects..*)")
    public void trace(JoinPoint joinPoint) {
        System.out.println("[aspect] " + joinPoint.toShortString());
    }
}
