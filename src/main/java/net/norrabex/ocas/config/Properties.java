package net.norrabex.ocas.config;

/** The OCAS configuration: the keys and values that a service reads with getProperty. */
public class Properties extends java.util.Properties {
}
