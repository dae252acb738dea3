/*
 * Runs a two-party key exchange in one process as a demonstration. A PKCS#12 credential is built
 * from bytes embedded in the source and unlocked with a PIN. Two independent EcdhHandshake objects
 * each build a packet from that PIN and credential. Each side then checks the packet the other
 * side produced. Only when that check passes does it derive and print its session key in hex. The
 * call order per object is buildPinPacket, then verifyEmbeddedPacket on the peer's packet, then
 * computeSharedSecret.
 */
package com.norvato.tlsipsdk.handshake;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import tw.com.norvato.Base64Codec;
import tw.com.norvato.Pkcs12Credential;

/**
 * Holds no state of its own; everything lives in locals of main, so the demo runs once per
 * process.
 */
public class KeyExchangeDemo {
    /**
     * Ignores args; the credential source and PIN are fixed in the code, so changing them means
     * editing the literals here.
     */
    public static void main(String[] args) {
    	  
    	// Starts as null and is set only after the embedded bytes are wrapped in a stream, so it
    	// is assigned exactly once before any handshake uses it.
    	Pkcs12Credential crendential = null;
    	//* sample pin is : 12345678
		  InputStream pkcs12pfx = new ByteArrayInputStream(
		        Base64Codec.decode(
		            "MIILnQIBAzCCC1YGCSqGSIb3DQEHAaCCC0cEggtDMIILPzCCBWMGCSqGSIb3DQEHAaCCBVQEggVQ"
		                + "MIIFTDCCBUgGCyqGSIb3DQEMCgECoIIE+zCCBPcwKQYKKoZIhvcNAQwBAzAbBBQgZfJ1nOBeW2Y3vRkk"
		                + "DTaAOyNPfQIDAMNQBIIEyMq6GZoEZVoavXXO9JItAosMEYJ/Kd8Kdt81caVW1NtGOxOE5G2k9nW64lCb"
		                + "/QstchqRiRsE4JD14GHkpfYaZWADwN0M3VRS0NRJ11RGNafcp8WHYTIeaJ/k/eBKEbUpxwhU23nTErdA"
		                + "oLCEOnvLslNy7AtVgcZWLalPBEP2LCF1obsW4qCloZuc+xCguI7ropbGHoUMK2T1KYcs/Coz0M8EGtTg"
		                + "V7JWeURR0scJKLi2SkHhm1OM9E5sdZja4uLwwCLHVigqM0yNxvqhkW3dCgfxFtxf2CoHFxYq/0dUQipD"
		                + "PnOF8Np7GEfk+Nfwb3XKjpO2bj9J+tncWe0rrPsI4/I0lSOGKs4L0v4JvFqk9xkDYwzsFdVj1aMHVW4s"
		                + "1f1wW1sllsUcO9ta0vqAaXyvfHd4LJMHP/Ka2ys2wIrG4aYEX7LfT+7Y803pM3lUrQ49lz+Nr2rbJ6m3"
		                + "C8jwyt1bWx1aH32hlBJg7Um8irhYj+sEWXC3+JaZ1mHGKh+mcB47OYWavEStd2MDOvZz6PmcnmMOjy1V"
		                + "TNKRkBiFjBBCRsliqJKWoR+g0gkK5MDrDktuUrrTThLgrzg0WlvAjf2ZLW32AxtOLRChCweH/wj2XZ6K"
		                + "mNOeU28ACdX06pwabEoEoe+35WWDdt7RUIqJ0NsvgQtADoGc7zzQcSqZ7ADK/EH8vnqX20HyPFdz4fN3"
		                + "P2LVm+FObwLA2Dm68Ka5322/uztlfKSKfy/mk6CvX8Pniisy3b68vUs0d8mv82BXH1MTVUISeIPjDInE"
		                + "PzarWERaymUIDdzNHucvlNADJMhe1GURRXfuis6XaGZ78oPOVx8Iv2PxTd7jmeHZJ6fTMpK/sXgw7DE6"
		                + "7RMsLJ+NcKGEtLwwzS3TWMAw+WV55i+xHOLQPkofC7diovw/BxDA6cNWABs0f9eYxdvcqjkJCcyD+9S3"
		                + "P3hJtYQ/9XnIJS6ZZNyv5ULIsszpIPTrknFFt19zEPVNlXdAoybHNZryMxSe7i1GsaGjxGuCOT4kcINr"
		                + "e2iOIXEaSksgAOD6ZKxToj3zQUB4H9cSoM041L5WDmY8T0oljLJNgYuZuy80PCILjiRBjT321eYHxHRa"
		                + "y799MjIxuXhalOjH7IMSyy1ynrwvy6qfow78SheVP8EnkTXW+9AXL3SwEJQt34p8ZKWlGAiRm5V2QPJa"
		                + "knpe2Pocs52uelkFYQuqtWRl66EpCg/QiqbyWV1tD4pOgXt+gk8LjXyixrUvIpeiJe8aSyTfFs6AYgpL"
		                + "RVh0utPW1BRejycJ5nIMns/sPS9BDEY0wqmKHJbYiz/7B8L6DJ+EGV5fa2dg3iEihYNNXBDzloj5VO1F"
		                + "0dqdGyN9oHOXfsFWNr/kXbZomfcT8spbqQIbc4cI4IXZIl8AvY6cikuUJiUJmWeG62vfT2CKMj6mmT45"
		                + "yAGQa9w/NJOihge4Exm8LiJJcqr+rYjHk4rBav+sYry98BFAdQvjkA6nICiqGa7UmRbCxXI0b4m7+ZsM"
		                + "3UwNwEHDcIowZLjYKCQe7XLmH3S9uyF2GHlA0VnHN8G2Wq1xArLe9RkhFCtfENR1hv6VddZlDANTAVDU"
		                + "nQjade3a88Ju8yzjuJVnkIeF05BaOf+wAhFtn8FXp9u/EPPkrQfm7DE6MBUGCSqGSIb3DQEJFDEIHgYA"
		                + "dQBjAGEwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTU0NTgxNDk2MjgxMjCCBdQGCSqGSIb3DQEHBqCCBcUw"
		                + "ggXBAgEAMIIFugYJKoZIhvcNAQcBMCkGCiqGSIb3DQEMAQYwGwQUq3QCucKiv1Aqxq20ZCLzakD0s6cC"
		                + "AwDDUICCBYBp3IjVNFbI25YwyxvAv63csYijWkhGTcAg58lvQOB69unWl4XcHgVMuWKeRn/GiTXZ5g10"
		                + "1PqtqTLferwItswCBbzyJmgjMDAqddc99US4Iw65pjw+IKTkqsxyF1doBYFtSBZM1tSzUHv/1UV2klmD"
		                + "tpD7qzx0zLwovmKsLvn4LxBeL6+9Hz3545sYUmNqcKFVZJ4hXh+KwREuM/QBGXf8I5+v4e1uLnlTocnu"
		                + "wgbeyc/g/8TPZ4/6+Tnr/FWeutKPm12Kyvio4ocsJNJkLmMd73IgJvFT7av2AvlPrEa6vxkb00WsR4TU"
		                + "m0XXP1sR3u3OCH4uik6piqfFjyy78ihpejx7C6jQGMNvz8QseWBieInVtTZeGFS+Fcjo+xufsgKKqV/R"
		                + "fFowcYid563QI5uQjuzPtzdY5RpbzUFvPCHOSW903aiio5OjK+CNAWsiqGSPUsruEKV+PfMo+nYCBvGX"
		                + "6PVvY4O4gDc43/A/vZlRSG/c1ZrzWhNG2qZPF4AdQTcU7u09PGcQ8EK5trE76EmKcTGHsMGQYCqWcgvT"
		                + "n1wccEAU/w8gl6FlFti2egg+J7RzhiMSRbZhq5K4EjsDQrhIHNPJkRZLHp1tH7H3Tuy/mLuLbkhhLedl"
		                + "lLrtmcs1nVCR4Nz9sDb7b6k3k6bbGtva2JAoLqBQaeJBIG9DewqXGqqcy037YubsPmGGNOeO9jLMfls+"
		                + "YZIPW/IadtmOSPFESes1cX/1lmm+IRtSUJWQfyKmC6lbZh0ouLaykFQTF6MKxSiH/x85uDWbMoaKpzx7"
		                + "+wniFMtTRNeFSfFRbHZtG3/VqQeP66KW7dv4D7JJDP8xKVqLWxMdkGMLVh4Swfet4YOwAuIxgKyxbim7"
		                + "aJdcaChaaNJ+clECzRLnilLQv7WJ4P29FU8p66uaxBV9J3+FQ08CMjG0rFPR5l0KCA63+VlbfQenyyJF"
		                + "KIZZCBAK010IK2eOelIaV8QeL1kTOu9ENG4uyl7f+3Cu9tcQiYFs79doabmoQsgEKpcKtpJv1P+oqWNF"
		                + "lJI7ZDIx48+0zgdnXjwCEqUjipN43aQ94zdEfLhn+TzD4QNXVsZHxULwq5eszqBg1yWvIkTsf/KTpTad"
		                + "inWja5dGEfGCEeD7Oex6DgR01tUS8C1561Ft/7LlRYQNPGdLNhTEruAWvz8JCdEDJ7EX+oe63ZAU+Sub"
		                + "B2Tyk/TXwhkIj6X6w+cNBCTntUfS4IW0yg9hFVFFMp1yUy7YYUM5T24PHJUd9FynIN9160dDvlS2GULF"
		                + "XMZkfHjFE8I0hxsQDW7A39efP/dxvkaR5hzDwDn8XuUm7lQndw6q9O5of2iw3rydjw/9323zRzIiibds"
		                + "trMdH0anO9t/UJjVEzJ6Ngkn7UZkflOKWWTeuaQaXN+44FjzHVMHcqkNVdYJO+Rw2FF3Lx7w+9fWhsYP"
		                + "XkXqG+ui2MRXrkEaxqOdUFyaVOQK+iinyU5lnIz9iR4HUrGlS/ibsZqX/Rbnb+hOkeJYUgBB3QZchPJy"
		                + "feZ4gto9B02thMN3dm7h4W/iH3qbGqKoWqCMOwxjQu9iyk84yutBmEkHUmVKcVMinn0uGPIPa2H8ruoE"
		                + "N9ZzmnF0+SEg7AyydmbnUDLnxH6FWxv/hgJII5pmFqjYtRBCz7N7vzMYOq+bJyDqDvQIXEiYuC49XY+Q"
		                + "7ASkinnxoc8fEB1jXBs0pED5li4YStVhJuHmOLC0VwEX9CZuSy0IPiCbrfyoh5KQaEKgyY7DQKJs9cr1"
		                + "R2GOcSqcsRqjNIcf1KTab0JJopSNpO7tUpZMMcX5IF25YgXY02pMuvx3/na8pBYK2AiMx7DAU+ZjGJz4"
		                + "N80Ds5A+qf8bRRBJj89hrIZ3RWy/+l/8Qzy/f6zR8Hd2sSKPMD4wITAJBgUrDgMCGgUABBTFNy9n8rMK"
		                + "T3G/yfMWsbkafN4POAQUUumgHPac6miwm/g/IMS8WcmJdcACAwGGoA=="));
		  // Reads the whole PKCS#12 container from the in-memory stream, using the same PIN string
		  // that is later passed to buildPinPacket.
		  crendential = new Pkcs12Credential(pkcs12pfx, "12345678");
    	  // Two separate instances stand in for the two peers, so each keeps its own handshake
    	  // state and the exchange can run without any network.
    	  EcdhHandshake ske1 = new EcdhHandshake();
    	  EcdhHandshake ske2 = new EcdhHandshake();

          // Both packets are built before either is verified, because each side needs the other's
          // packet in hand. Both sides use the same PIN and credential.
          byte[] packet1 = ske1.buildPinPacket("12345678", true,crendential);
          byte[] packet2 = ske2.buildPinPacket("12345678", true,crendential);

          // ske1 checks the packet built by ske2. Its session key is computed and printed only
          // when that check returns true, so a failed check prints nothing for this side.
          if(ske1.verifyEmbeddedPacket(packet2)) {
              System.out.println("ske1 session key ---->");
              // Reached only after ske1 has its own packet and has accepted the peer packet. The
              // hex form lets the two printed keys be compared by eye.
              System.out.println(EcdhHandshake.toHexString(ske1.computeSharedSecret()));
          }
          // Mirrors the check above with the roles swapped. ske2 verifies the packet built by ske1
          // before deriving its own key.
          if(ske2.verifyEmbeddedPacket(packet1)) {
              System.out.println("ske2 session key ---->");
              System.out.println(EcdhHandshake.toHexString(ske2.computeSharedSecret()));
          }
    	  // Printed whether or not either verification passed, so seeing it alone does not show
    	  // that a key was derived.
    	  System.out.println( "Hello World : KeyExange !!" );
    }

}
