/*
 * Stand-in for the side enum of the CircularReveal library's arc animator (shrunk to io.codetail.a.d;
 * not served by any registry). The app only asks for LEFT.
 */
package io.codetail.a;

public enum d {
    LEFT
}
