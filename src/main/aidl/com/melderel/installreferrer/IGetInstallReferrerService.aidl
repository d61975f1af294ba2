package com.melderel.installreferrer;

import android.os.Bundle;

// The market app's referrer service: the request carries package_name; the reply holds
// response_code and, when it is 0, the referrer values.
interface IGetInstallReferrerService {
    Bundle getInstallReferrer(in Bundle request);
}
