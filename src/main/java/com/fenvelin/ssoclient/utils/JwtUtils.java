/*
 * Verifies an HMAC-SHA256 signed JWT with the Base64 secret held in C.jwt_secret, requiring the
 * issuer to be "auth0". It returns the token's "admin" claim as a string, and a malformed token
 * yields null.
 */
package com.fenvelin.ssoclient.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Base64;

public class JwtUtils {

    public static String checkToken(String token) {
        String token2 = token;

        // Decoding happens outside the try, so C.jwt_secret must be set and hold valid Base64
        // before the first call.
        byte[] asBytes = Base64.getDecoder().decode(C.jwt_secret);

        try {
            Algorithm algorithm = Algorithm.HMAC256(asBytes);
            JWTVerifier verifier = JWT.require(algorithm)
                .withIssuer("auth0")
                .build();
            DecodedJWT jwt = verifier.verify(token2);
            Claim claim = jwt.getClaim("admin");
            // asString yields null when the claim is not a string value.
            return claim.asString();
        } catch (JWTDecodeException exception){
            // malformed token
            return null;
        }
        catch (SignatureVerificationException e) {
            return e.toString();
        }
        catch (TokenExpiredException e) {
            return e.toString();
        }
        catch (InvalidClaimException e) {
            return e.toString();
        }
    }
}
