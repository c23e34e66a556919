package com.google.firebase.unity.storage;

public final class R {
  private R() {}
}
