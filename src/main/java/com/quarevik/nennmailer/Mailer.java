/*
 * Declares an empty public class with no fields or methods.
 */
package com.quarevik.nennmailer;

public class Mailer {}
