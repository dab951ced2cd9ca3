package com.app.aiimglarger.presentation;

/**
 * Implemented by the component so MainActivity's fields can be filled after the system creates it.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
