package com.fenvavio.utils.config;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Product branding
 */
public class ProductConfiguration {

	private static final String PRODUCT_IMAGE = "/icons/product%d.png"; //$NON-NLS-1$

	/**
	 * @param index the product image's index (0: 16x16, 1: 32x32, ...)
	 * @return the product image
	 */
	public static ImageDescriptor getProductImageDescriptor(int index) {
		return ImageDescriptor.createFromURL(ProductConfiguration.class.getResource(String.format(PRODUCT_IMAGE, index)));
	}
}
