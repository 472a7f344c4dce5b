/*
 * Reuses the base local resources provider, unchanged, under this app's package.
 */
package com.oblavan.grandemotte;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {

}
