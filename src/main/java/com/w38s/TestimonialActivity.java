package com.w38s;

/**
 * The testimonials (site path /testimonial).
 */
public class TestimonialActivity extends BaseActivity {
}
