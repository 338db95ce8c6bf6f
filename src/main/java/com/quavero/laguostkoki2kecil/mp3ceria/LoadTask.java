package com.quavero.laguostkoki2kecil.mp3ceria;

import android.os.AsyncTask;

// SKELETON: to be written (issue 5).
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Object> {
}
