/*
 * Empty interface that declares no methods.
 */
package com.cydalin.business.clipresource.api;

public interface ResourceFilter {
}
