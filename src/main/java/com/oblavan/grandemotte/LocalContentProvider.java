/*
 * Reuses the base local content provider, unchanged, under this app's package.
 */
package com.oblavan.grandemotte;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {
}
