// Stands in for Google Mobile Ads' InitializationStatus. Plain stand-in with no content: the
// app does not read it.
package com.google.android.gms.ads.initialization

interface InitializationStatus
