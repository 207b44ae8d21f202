/*
 * Builds a nested binary record holding a version number, a label, the key bytes and optional
 * extra data, then hands the finished bytes to the caller's writer as one block. `tag` is fixed at
 * 48 when the encoder is constructed.
 */
package app.tls;

public class PacketEncoder extends AbstractParser
{
    public PacketEncoder()
    {
        tag = 48;
    }    
    
    public byte[] extraData      = null;
    public byte[] keyBytes        = null;
    public String label     = null;
    
    @Override
    public void writeTo(BinaryWriter writer)
    {
        boolean hasPublicKey = extraData != null && extraData.length > 0;
        
        BinaryWriter out  = new BinaryWriter();
        
        out.beginSection();
        
        // The version is 1 only when non-empty extra data will be written, and 0 otherwise.
        out.writeInt(hasPublicKey ? 1 : 0);

        //                              label

        out.beginSection();
        
        out.writeOid(label);
            
        out.endSection();
            
        //                                key
        
        out.writeHeader(4);
        
        out.writeBytes(keyBytes, 4);
        
        out.endTagged();
        
        if (hasPublicKey)
            out.writeBytes(extraData, 129);
        
        out.endSection();
        
        // The record is built in a separate writer, so the caller receives only finished bytes.
        writer.writeBlock(out.toBytes());
    }
}
