package com.weltania.file.bean;
parcelable FileXX;
