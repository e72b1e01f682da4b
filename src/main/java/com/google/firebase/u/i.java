package com.google.firebase.u;

public interface i {
    String a();
}
