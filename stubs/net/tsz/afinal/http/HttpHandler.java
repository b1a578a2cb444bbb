/* Stand-in for afinal's HttpHandler (not served by any registry): only named as a type by the app, never called. */
package net.tsz.afinal.http;

public class HttpHandler<T> {
}
