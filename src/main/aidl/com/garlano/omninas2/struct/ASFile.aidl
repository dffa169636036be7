package com.garlano.omninas2.struct;

parcelable ASFile;
