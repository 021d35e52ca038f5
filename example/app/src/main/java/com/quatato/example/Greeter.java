package com.quatato.example;

/**
 * The example app: main calls a second method.
 */
public class Greeter {
    public static void main(String[] args) {
        System.out.println(greeting("woven world"));
    }

    static String greeting(String name) {
        return "Hello, " + name + "!";
    }
}
