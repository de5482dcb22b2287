package com.example.remote_camera.videoextraction.livephoto

/**
 * The XMP of a Motion Photo (the Android / Google camera format): a container directory whose
 * primary item is the JPEG itself and whose MotionPhoto item is the MP4 appended after it, its
 * Item:Length the MP4's byte count; the cover frame's time in the clip is the presentation
 * timestamp. The older MicroVideo tags say the same (the MP4's offset from the end of the file is
 * its length), for readers that know only those.
 */
internal object MotionPhotoXmp {
    /** The namespace that opens a standard XMP APP1 segment, NUL-terminated. */
    private val XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.US_ASCII)

    /** A JPEG segment length is 16 bits and counts its own two bytes. */
    private const val MAX_SEGMENT_PAYLOAD = 0xFFFF - 2

    /** The APP1 payload (everything after FF E1 and the length): namespace, then the XMP packet. */
    fun app1Payload(clipLengthBytes: Long, coverTimestampUs: Long): ByteArray {
        require(clipLengthBytes > 0) { "motion photo clip must not be empty" }
        val packet = """<?xpacket begin="${'\uFEFF'}" id="W5M0MpCehiHzreSzNTczkc9d"?>
<x:xmpmeta xmlns:x="adobe:ns:meta/">
 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
  <rdf:Description rdf:about=""
    xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
    xmlns:Container="http://ns.google.com/photos/1.0/container/"
    xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
   GCamera:MotionPhoto="1"
   GCamera:MotionPhotoVersion="1"
   GCamera:MotionPhotoPresentationTimestampUs="$coverTimestampUs"
   GCamera:MicroVideo="1"
   GCamera:MicroVideoVersion="1"
   GCamera:MicroVideoOffset="$clipLengthBytes"
   GCamera:MicroVideoPresentationTimestampUs="$coverTimestampUs">
   <Container:Directory>
    <rdf:Seq>
     <rdf:li rdf:parseType="Resource">
      <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/>
     </rdf:li>
     <rdf:li rdf:parseType="Resource">
      <Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$clipLengthBytes" Item:Padding="0"/>
     </rdf:li>
    </rdf:Seq>
   </Container:Directory>
  </rdf:Description>
 </rdf:RDF>
</x:xmpmeta>
<?xpacket end="w"?>"""
        return XMP_NAMESPACE + packet.toByteArray(Charsets.UTF_8)
    }

    fun fitsInOneSegment(payloadSize: Int): Boolean = payloadSize in 0..MAX_SEGMENT_PAYLOAD
}
