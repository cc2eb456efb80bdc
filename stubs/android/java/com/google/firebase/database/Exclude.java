/*
 * STAND-IN for com.google.firebase.database.Exclude (Firebase Realtime Database), which no
 * registry here serves: a getter marked with it is not stored by setValue.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Leaves the marked getter, setter or field out of the stored and read values. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
