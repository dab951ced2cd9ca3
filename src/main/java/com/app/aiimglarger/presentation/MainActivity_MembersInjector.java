/*
 * Fills the injectable fields of a MainActivity that already exists: injectMembers pulls one
 * ImagePickerHelper and one AppInitializer from the stored providers and writes them into the
 * activity through the two static setters. The fields are assigned rather than passed to a
 * constructor, so the activity must receive injectMembers before it reads either field.
 */
package com.app.aiimglarger.presentation;

import com.app.aiimglarger.data.billing.AppInitializer;
import com.app.aiimglarger.util.ImagePickerHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ImagePickerHelper> imagePickerHelperProvider;

  private final Provider<AppInitializer> appInitializerProvider;

  public MainActivity_MembersInjector(Provider<ImagePickerHelper> imagePickerHelperProvider,
      Provider<AppInitializer> appInitializerProvider) {
    this.imagePickerHelperProvider = imagePickerHelperProvider;
    this.appInitializerProvider = appInitializerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<ImagePickerHelper> imagePickerHelperProvider,
      Provider<AppInitializer> appInitializerProvider) {
    return new MainActivity_MembersInjector(imagePickerHelperProvider, appInitializerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectImagePickerHelper(instance, imagePickerHelperProvider.get());
    injectAppInitializer(instance, appInitializerProvider.get());
  }

  public static void injectImagePickerHelper(MainActivity instance,
      ImagePickerHelper imagePickerHelper) {
    // Direct field writes mean both fields must be non-final and visible to this class from the
    // same package.
    instance.imagePickerHelper = imagePickerHelper;
  }

  public static void injectAppInitializer(MainActivity instance, AppInitializer appInitializer) {
    instance.appInitializer = appInitializer;
  }
}
