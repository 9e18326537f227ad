// Stand-in for the Firebase Realtime Database client (a cloud service that is not served here).
// It holds only the members the app calls; a reference points at nothing and syncs nothing.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference = DatabaseReference()

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
