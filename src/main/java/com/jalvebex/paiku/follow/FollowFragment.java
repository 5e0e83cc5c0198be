package com.jalvebex.paiku.follow;

import com.jalvebex.paiku.friends.FollowingFragment;

/**
 * The Friends page's following list under the name FollowActivity uses. Given FollowActivity's
 * extras as arguments, it lists that user's following (type 1) or followers (type 2).
 */
public class FollowFragment extends FollowingFragment {
}
